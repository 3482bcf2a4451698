#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins each resource that com/galdador/aop/R.java names
and the app's res/ (or a merged support library's res/) defines to the id that R.java gives it,
so that aapt's com.galdador.airmonitor.R and the SDK's own R agree.

Run from the project's root after `mvn generate-sources` has unpacked the support libraries:
    python3 tools/pin-aop-ids.py
"""
import glob, os, re, xml.etree.ElementTree as ET

R_JAVA = "src/main/java/com/galdador/aop/R.java"
OUT = "src/main/res/values/public.xml"
RES_DIRS = ["src/main/res"] + sorted(glob.glob("target/aars/*/res"))
FILE_TYPES = {"layout", "drawable", "anim", "raw", "menu", "xml", "color", "mipmap", "animator", "interpolator"}
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "integer": "integer",
              "bool": "bool", "drawable": "drawable", "plurals": "plurals", "attr": "attr",
              "array": "array", "string-array": "array", "integer-array": "array"}
ID_REF = re.compile(r'@\+id/(\w+)')


def pinned_ids():
    ids, kind = {}, None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.search(r"static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r"static final int (\w+) = (\d+);", line)
        if m and kind != "styleable":
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def defined():
    names = {}
    for res in RES_DIRS:
        for path in glob.glob(os.path.join(res, "*", "*")):
            folder = os.path.basename(os.path.dirname(path)).split("-")[0]
            name = os.path.basename(path).split(".")[0]
            if folder in FILE_TYPES:
                names[(folder, name)] = name
            if not path.endswith(".xml"):
                continue
            text = open(path, encoding="utf-8").read()
            for ref in ID_REF.findall(text):
                names[("id", ref)] = ref
            if folder != "values" or path == OUT:
                continue
            for el in ET.fromstring(text).iter():
                if el.tag in ("enum", "flag"):  # an attr's named values are ids too
                    names[("id", el.get("name"))] = el.get("name")
                kind = VALUE_TAGS.get(el.tag)
                if el.tag == "item" and el.get("type"):
                    kind = el.get("type")
                if kind and el.get("name") and not el.get("name").startswith("android:"):
                    names[(kind, el.get("name").replace(".", "_"))] = el.get("name")
    return names


def main():
    ids, names = pinned_ids(), defined()
    rows = sorted((ids[key], key[0], names[key]) for key in ids if key in names)
    with open(OUT, "w", encoding="utf-8") as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- written by tools/pin-aop-ids.py -->\n<resources>\n')
        # aapt reads @+id/ in layouts after the values, so a pinned id is declared here too
        for value, kind, name in rows:
            if kind == "id":
                out.write('    <item type="id" name="%s" />\n' % name)
        for value, kind, name in rows:
            out.write('    <public type="%s" name="%s" id="0x%08x" />\n' % (kind, name, value))
        out.write("</resources>\n")
    print("%d of %d ids in %s pinned" % (len(rows), len(ids), R_JAVA))


if __name__ == "__main__":
    main()

/*
 * Drives the command console of a linked IoT module the way a user reaches it. Each test links a
 * module, opens the device list, taps the module's row and picks "Commands", then builds
 * CommandsActivity from the intent that tap started. Commands are added through the form dialog of
 * the add button and sent by tapping a row and choosing "Send", and the outcome is read back from
 * the message of the dialog shown. The sensor field is the simulated device behind the module's
 * UART, so tests change its readings and see them come back in replies. open has to run first,
 * since add, send and the assertions use the console and list fields it sets.
 */
package com.galdador.aopR2.iotmodule.commands;

import static com.galdador.airmonitor.TestSupport.await;
import static com.galdador.aopR2.iotmodule.IotScreens.choose;
import static com.galdador.aopR2.iotmodule.IotScreens.field;
import static com.galdador.aopR2.iotmodule.IotScreens.message;
import static com.galdador.aopR2.iotmodule.IotScreens.press;
import static com.galdador.aopR2.iotmodule.IotScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ListView;

import com.galdador.airmonitor.Phone;
import com.galdador.airmonitor.R;
import com.galdador.airmonitor.TestSupport;
import com.galdador.android_services.CcdCloud;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aopR2.iotmodule.IotScreens;
import com.galdador.aopR2.iotmodule.devices.DevicesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import hosts.BleSensor;

/** The command console of a linked module, opened from the device list as a user does. */
@RunWith(RobolectricTestRunner.class)
public class CommandsActivityTest {
    /**
     * The simulated sensor on the module's UART; tests set its co2 before a send and read its gatt
     * light level afterwards to see what a command did.
     */
    private final BleSensor sensor = new BleSensor("C0:4A:00:11:22:01", "AM100", -58);
    private CommandsActivity console;
    private ListView list;

    /** Ann signed in with the sensor's module linked as Kitchen; its console opened from the device list. */
    private void open() throws Exception {
        // signedIn gives the client whose pairing token link uses, so the module is joined to the
        // signed-in account before the device list is built and shows as its one row.
        IotScreens.link(TestSupport.signedIn(), sensor, "Kitchen");
        open("Online");
    }

    /** The console of the linked module, opened from its row (which shows this state) in the device list. */
    private void open(String state) throws Exception {
        // The device list is built after the module is linked, so it loads that module; its row is
        // then found by its state text, "Online" or "Offline".
        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        tap(devices.findViewById(R.id.list), state);
        choose("Commands");
        // Phone.next gives the intent that choosing "Commands" started, and the console is built
        // from it, so it opens for the module whose row was tapped.
        console = Robolectric.buildActivity(CommandsActivity.class, Phone.next(CommandsActivity.class)).setup().get();
        list = console.findViewById(R.id.list);
        // Waiting for the empty view makes sure the console has finished loading its still empty
        // command list before a test acts on it.
        await(() -> console.findViewById(R.id.empty).isShown());
    }

    /** Fills in the command form shown and saves it. */
    private void save(String title, String data, boolean reply, boolean sensorData) {
        // Fields are found by their hint in the dialog's view tree, so the form must already be
        // showing, opened either by the add button or by "Edit".
        field("Name").setText(title);
        field("Command").setText(data);
        ((CheckBox) IotScreens.dialog().findViewById(R.id.command_reply)).setChecked(reply);
        ((CheckBox) IotScreens.dialog().findViewById(R.id.command_sensor_data)).setChecked(sensorData);
        // The positive button saves; with an empty name or command the app shows a message instead
        // of adding anything.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private void add(String title, String data, boolean reply, boolean sensorData) throws InterruptedException {
        console.findViewById(R.id.add_command).performClick();
        save(title, data, reply, sensorData);
        // Waiting for the title in the list keeps the next step from racing the save.
        await(() -> Phone.texts(list).contains(title));
    }

    private void send(String title) throws InterruptedException {
        // tap waits until the title shows in the console's list before tapping its row, and the
        // row's action list then offers "Send".
        tap(list, title);
        choose("Send");
    }

    private static void answered(String text) throws InterruptedException {
        // Waits for a message with exactly this text, then dismisses it, so the next step starts
        // with no dialog showing.
        await(() -> text.equals(message()));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void addsEditsAndDeletesCommands() throws Exception {
        open();
        console.findViewById(R.id.add_command).performClick();
        // An empty name and command are refused with a message, and the list stays empty.
        save("", "", true, false);
        answered("Enter a name and a command.");
        assertTrue(Phone.texts(list).isEmpty());

        add("Light", "LED", true, false);
        add("Monitor", "READ", false, true);
        // Each command shows as three texts, a type label, its title and its data; the one saved
        // with sensorData set is labelled "Sensor data", the other "Remote command", even though
        // it asks for a reply.
        assertEquals(List.of("Remote command", "Light", "LED", "Sensor data", "Monitor", "READ"), Phone.texts(list));
        tap(list, "Light");
        choose("Edit");
        // Edit opens the form filled in with the saved command, so the reply box set when it was
        // added is still checked.
        assertTrue(((CheckBox) IotScreens.dialog().findViewById(R.id.command_reply)).isChecked());
        save("Light 3", "LED 3", false, false);
        await(() -> Phone.texts(list).contains("Light 3"));
        tap(list, "Monitor");
        choose("Delete");
        // Deleting Monitor leaves only the edited command, with its new title and data.
        await(() -> Phone.texts(list).equals(List.of("Remote command", "Light 3", "LED 3")));
    }

    @Test
    public void sendsCommandsWithAndWithoutAReply() throws Exception {
        open();
        add("Read", "READ", true, false);
        add("Light 3", "LED 3", false, false);
        // The value is changed just before sending, so a reply holding 845 shows it was read from
        // the sensor at that moment.
        sensor.co2 = 845;
        send("Read");
        await(() -> message() != null && message().startsWith("Reply: DATA:\"CO2\":845,\"PM2.5\":8,"));
        press(DialogInterface.BUTTON_POSITIVE);
        send("Light 3");
        answered("The command is sent.");
        // A command without a reply only confirms it was sent; its effect is seen on the sensor,
        // whose light level becomes 3 after "LED 3".
        await(() -> sensor.gatt.lightLevel == 3);
    }

    @Test
    public void monitorsTheSensorDataWhileTheSessionIsOpen() throws Exception {
        open();
        add("Monitor", "READ", false, true);
        send("Monitor");
        // A sensor-data command opens a dialog listing readings, first the values the sensor
        // starts with.
        await(() -> message() != null && message().contains("CO2: 600\nHumidity: 48"));
        sensor.co2 = 910;
        // Changing the sensor's co2 while the dialog is open shows up in the same dialog.
        await(() -> message().contains("CO2: 910\n"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(IotScreens.dialog());
        // closing it stops the UART session: the app cancels its task once RemoteControl has stopped the session
        AsyncTask<?, ?, ?> session = ReflectionHelpers.getField(ReflectionHelpers.getField(console, "mDevicesProvider"), "mReceiveDataTask");
        // The receive task is read by reflection from the console's provider, and the test passes
        // once that task is cancelled.
        await(session::isCancelled);
    }

    @Test
    public void importsTheScriptsOfTheSdCardFolder() throws Exception {
        open();
        // Scripts are looked for in a folder named "script" under external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), "script");
        console.findViewById(R.id.import_commands).performClick();
        // Before the folder exists, importing reports that it holds no scripts, naming its path.
        answered("No command scripts in " + folder.getPath() + ".");

        // The file written holds two commands as JSON: one that needs a response, and one with
        // cmd.TYPE 1, which is imported as a "Sensor data" command.
        folder.mkdirs();
        Files.write(new File(folder, "am100.json").toPath(), ("[{\"cmd.TITLE\":\"Read\",\"cmd.DATA\":\"READ\",\"cmd.NEED_RESPONSE\":true},"
                + "{\"cmd.TITLE\":\"Monitor\",\"cmd.DATA\":\"READ\",\"cmd.TYPE\":1}]").getBytes(StandardCharsets.UTF_8));
        console.findViewById(R.id.import_commands).performClick();
        // Importing lists the folder's files in a dialog, and choosing a file adds its commands.
        await(() -> IotScreens.shown().contains("am100.json"));
        choose("am100.json");
        await(() -> Phone.texts(list).equals(List.of("Remote command", "Read", "READ", "Sensor data", "Monitor", "READ")));
        send("Read");
        await(() -> message() != null && message().startsWith("Reply: DATA:"));
    }

    @Test
    public void aCommandThatGetsNoReplyIsCancelled() throws Exception {
        CcdiClient client = TestSupport.signedIn();
        // a module with nothing on its UART
        CcdCloud.of(RuntimeEnvironment.getApplication()).joinModule(client.getPairingTokenOfIotDevice("", "secret"), "Hall", IotScreens.FIRMWARE, null);
        // The module linked here was joined with a null UART, so no reply ever comes to what is
        // sent.
        open("Online");
        add("Read", "READ", true, false);
        send("Read");
        // Without a reply, the sending dialog stays up until its negative button cancels the
        // command.
        await(() -> IotScreens.shown().contains(console.getString(R.string.iot_command_sending)));
        press(DialogInterface.BUTTON_NEGATIVE);
        answered("The command is cancelled.");
    }

    @Test
    public void anOfflineDeviceOrNoNetworkIsReported() throws Exception {
        long module = IotScreens.link(TestSupport.signedIn(), sensor, "Kitchen");
        // The module is marked offline in the cloud before the list opens, so its row reads
        // "Offline".
        CcdCloud.of(RuntimeEnvironment.getApplication()).moduleOnline(module, false);
        open("Offline");
        add("Read", "READ", true, false);
        TestSupport.network(false);
        send("Read");
        // With the network off the app reports a connection error; once the network is back, the
        // same send reports the device as offline.
        answered(console.getString(R.string.connection_error_message));
        TestSupport.network(true);
        send("Read");
        answered(console.getString(R.string.message_byoc_device_offline));
    }
}

/*
 * Intent action strings for broadcasts; KnowledgeCenterActivity registers for the knowledge-sync
 * and no-network actions and reloads or warns on them.
 */
package com.galdador.airmonitor;

public class Messages {
	public static final String EASYSETUP_COMPLETE = "com.beltaria.r2.easysetup";
	public static final String SYNC_KNOWLEDGE_FROM_SERVER = "com.beltaria.server.syncknowledge";
	public static final String SYNC_MESSAGES_FROM_SERVER = "com.beltaria.server.syncmessages";
	public static final String SYNC_NO_NETWORK_AVAILABLE = "com.beltaria.server.networkunavailable";
}

/*
 * Prints to standard output what MailProtocol returns for command lookups, for mapping server
 * replies and client requests to the next message, and for mail frames built from an in-memory map
 * and from a stored mail folder. A frame is a map keyed by field name. Its attachments sit in a
 * nested map from index to a map holding att_title and att_data.
 */
package mailprotocol;

import java.util.HashMap;
import java.util.Map;

/** A caller's part, run from the project's root: mvn -B -q test-compile exec:java */
public class Example {
    public static void main(String[] args) throws Exception {
        MailProtocol protocol = new MailProtocol();

        System.out.println("1. getCommand");
        System.out.println("   request init: " + protocol.getCommand("request", "init"));
        System.out.println("   response send mail: allow: " + protocol.getCommand("response", "send mail: allow"));

        System.out.println("3. handleServerCommand (server reply -> client's next command)");
        // Each whole reply line goes in, and the client's next command comes out, so the output
        // shows the reply-to-command mapping.
        for (String reply : new String[] {"HELLO OK", "HELLO OK, NEW_MAILS", "SEND_MAIL ALLOW", "SEND_MAIL FAIL", "BYE OK"})
            System.out.println("   " + reply + " -> " + protocol.handleServerCommand(reply));

        System.out.println("4. handleClientCommand (client request -> server's reply)");
        for (String request : new String[] {"HELLO", "LOAD_MAILS", "MAIL SUCCESS"})
            System.out.println("   " + request + " -> " + protocol.handleClientCommand(request));

        System.out.println("2. generateMail");
        Map<String, Object> attachment = new HashMap<>();
        // The title is a file path relative to the working directory, which is why the run starts
        // at the project root. generateMail reads this file's bytes into att_data.
        attachment.put("att_title", "database/temp_mails/anna/powitanie/notatka.txt");
        Map<Integer, Map> attachments = new HashMap<>();
        attachments.put(0, attachment);
        Map<String, Object> data = new HashMap<>();
        data.put("sender", "anna@example.com");
        data.put("receiver", "jan@example.com");
        data.put("title", "odpowiedź");
        data.put("datetime", "2026-12-12 11:00");
        data.put("mail_txt", "Dziękuję, do zobaczenia.");
        data.put("attachments", attachments);
        printFrame(protocol.generateMail(data));

        System.out.println("5. generateMailFromXML(\"anna\", \"powitanie\")");
        printFrame(protocol.generateMailFromXML("anna", "powitanie"));
    }

    /**
     * Prints a fixed set of keys, so any key whose get returns null prints as null.
     */
    private static void printFrame(Map<String, Object> frame) {
        for (String key : new String[] {"header", "sender", "receiver", "title", "datetime", "txt_length", "mail_txt"})
            System.out.println("   " + key + ": " + frame.get(key));
        // Expects every frame to carry an attachments map whose entries hold a byte array under
        // att_data, since its length is read directly.
        Map<Integer, Map> atts = (Map<Integer, Map>) frame.get("attachments");
        for (Map.Entry<Integer, Map> att : atts.entrySet())
            System.out.println("   attachment " + att.getKey() + ": " + att.getValue().get("att_title")
                    + ", " + ((byte[]) att.getValue().get("att_data")).length + " bytes");
    }
}

/*
 * JUnit 4 tests that run MailProtocol against sample mail stored under database/temp_mails,
 * relative to the working directory. They cover command lookup, reply mapping in both directions,
 * frame building from a map and from stored XML, and the path checks that keep a title inside its
 * user folder and attachments inside their mail folder. One test writes its own mail under a
 * scratch user folder, and the @After method deletes that folder after every test.
 */
package mailprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

public class MailProtocolTest {
    /**
     * Serves both as input and as the source of the expected bytes, so the assertions follow
     * whatever the file holds.
     */
    private static final String SAMPLE_ATTACHMENT = "database/temp_mails/anna/powitanie/notatka.txt";
    private final MailProtocol protocol = new MailProtocol();
    private final Path testUserDir = Path.of("database/temp_mails/junit_user");

    @After
    public void removeTestMails() throws Exception {
        if (Files.exists(testUserDir))
            try (Stream<Path> paths = Files.walk(testUserDir)) {
                // Reverse order puts each child path before its parent directory, so files go
                // before the folders holding them. File.delete on a non-empty folder just returns
                // false, and that result is ignored.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
    }

    @Test
    public void getCommandGivesWireStringByTypeAndName() {
        assertEquals("HELLO", protocol.getCommand("request", "init"));
        assertEquals("SEND_MAIL ALLOW", protocol.getCommand("response", "send mail: allow"));
        // An unknown type gives back an error message string, not null or an exception.
        assertEquals("Podano błędny typ komendy", protocol.getCommand("command", "init"));
    }

    @Test
    public void generateMailReadsAttachmentFiles() throws Exception {
        Map<String, Object> att = new HashMap<>();
        att.put("att_title", SAMPLE_ATTACHMENT);
        Map<Integer, Map> atts = new HashMap<>();
        atts.put(0, att);
        Map<String, Object> data = new HashMap<>();
        data.put("sender", "anna@example.com");
        data.put("receiver", "jan@example.com");
        data.put("title", "odpowiedź");
        data.put("datetime", "2026-12-12 11:00");
        data.put("mail_txt", "zażółć");
        data.put("attachments", atts);

        Map<String, Object> frame = protocol.generateMail(data);

        assertEquals("mail", frame.get("header"));
        assertEquals("jan@example.com", frame.get("receiver"));
        // The text is 6 characters but 10 bytes in UTF-8, so the length counts characters.
        assertEquals("6", frame.get("txt_length"));
        Map<String, Object> sent = ((Map<Integer, Map>) frame.get("attachments")).get(0);
        // The frame keeps only the file name, dropping the folders of the given path.
        assertEquals("notatka.txt", sent.get("att_title"));
        assertArrayEquals(Files.readAllBytes(Path.of(SAMPLE_ATTACHMENT)), (byte[]) sent.get("att_data"));
    }

    @Test
    public void handleServerCommandGivesClientsNextCommand() {
        assertEquals("MAIL", protocol.handleServerCommand("SEND_MAIL ALLOW"));
        assertEquals("NEW_MAIL ALLOW", protocol.handleServerCommand("HELLO OK, NEW_MAILS"));
        assertEquals("LOGOUT", protocol.handleServerCommand("BYE OK"));
        assertEquals("done", protocol.handleServerCommand("ACK"));
        assertEquals("ACK", protocol.handleServerCommand("SEND_MAIL FAIL"));
        // Replies with no next command, whether matched or not, give an empty string rather than
        // null.
        assertEquals("", protocol.handleServerCommand("HELLO FAIL"));
        assertEquals("", protocol.handleServerCommand("UNKNOWN"));
    }

    @Test
    public void handleClientCommandGivesServersReply() {
        assertEquals("HELLO OK", protocol.handleClientCommand("HELLO"));
        assertEquals("ACK", protocol.handleClientCommand("LOAD_MAILS"));
        assertEquals("MAIL SUCCESS OK", protocol.handleClientCommand("MAIL SUCCESS"));
        assertEquals("", protocol.handleClientCommand("UNKNOWN"));
    }

    @Test
    public void generateMailFromXMLLoadsStoredMail() throws Exception {
        // By the layout the last test writes, the stored mail is the XML file
        // user/title/title.xml.
        Map<String, Object> frame = protocol.generateMailFromXML("anna", "powitanie");

        assertEquals("jan@example.com", frame.get("sender"));
        assertEquals("Dzień dobry!", frame.get("mail_txt"));
        Map<String, Object> att = ((Map<Integer, Map>) frame.get("attachments")).get(0);
        assertEquals("notatka.txt", att.get("att_title"));
        assertEquals("29", att.get("att_length"));
        assertArrayEquals(Files.readAllBytes(Path.of(SAMPLE_ATTACHMENT)), (byte[]) att.get("att_data"));
    }

    @Test
    public void generateMailFromXMLRejectsTitleOutsideUserFolder() throws Exception {
        // The title climbs out of the user's folder, so the whole call gives null instead of a
        // frame.
        assertNull(protocol.generateMailFromXML("anna", "../powitanie"));
    }

    @Test
    public void generateMailFromXMLSkipsAttachmentOutsideMailFolder() throws Exception {
        // Creates both the user folder and the mail folder in one call, and does not fail if they
        // already exist.
        Path mailDir = Files.createDirectories(testUserDir.resolve("test"));
        Files.writeString(mailDir.resolve("a.txt"), "a");
        Files.writeString(mailDir.resolve("b.txt"), "bb");
        Files.writeString(mailDir.resolve("test.xml"), "<mail><sender>s</sender><receiver>r</receiver>"
                + "<title>test</title><datetime>d</datetime><txt_length>0</txt_length><mail_txt></mail_txt>"
                + attachment("a.txt") + attachment("../../anna/powitanie/notatka.txt") + attachment("b.txt") + "</mail>");

        Map<Integer, Map> atts = (Map<Integer, Map>) protocol.generateMailFromXML("junit_user", "test").get("attachments");

        // Kept attachments stay under their XML position, so the map holds 2 entries with keys 0
        // and 2 and no key 1.
        assertEquals(2, atts.size());
        assertEquals("a.txt", atts.get(0).get("att_title"));
        assertEquals("b.txt", atts.get(2).get("att_title"));
    }

    /**
     * The title goes into the XML unescaped, so test names must avoid XML special characters.
     */
    private static String attachment(String title) {
        return "<attachment><att_title>" + title + "</att_title><att_length>1</att_length></attachment>";
    }
}

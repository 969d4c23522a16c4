/*
 * Runs DeliciousPoster end to end against a local del.icio.us API server and a local XML-RPC blog
 * server. startStandIns writes a posts file (two posts dated yesterday, one today) and a template
 * that cannot parse, then starts both servers on free loopback ports. Each test writes
 * target/test.properties through config with one key changed, then either parses it or runs main
 * through the main helper, which captures standard output so the blog server's printout of each
 * new post can be checked. All tests share the static ports, yesterday and the one properties
 * file, so they cannot run in parallel.
 */
package net.lannovia.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import del.icio.us.beans.Post;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.BlogServer;
import standin.DeliciousApiServer;

/**
 * Runs the program against the two stand-ins, started here on free loopback ports.
 */
public class DeliciousPosterTest {
   private static int apiPort;
   private static int blogPort;
   /**
    * Starts as the current time; startStandIns moves it back one day before any test reads it.
    */
   private static Calendar yesterday = Calendar.getInstance();

   @BeforeClass
   public static void startStandIns() throws Exception {
      // The quoted literals fix the time at noon, so only the date varies. The date is formatted
      // in the local zone, as is the dt the client sends, so the server's prefix match on time
      // picks the same day.
      SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd'T'12:00:00'Z'");
      String today = day.format(new Date());
      yesterday.add(Calendar.DATE, -1);
      // Descriptions hold escaped entities so the XML parser yields "A & B <c>" and "x < y", which
      // the tests then expect escaped again in the posted HTML.
      write("target/test-posts.xml", "<posts>"
            + post("http://a/", "A &amp; B &lt;c&gt;", "x &lt; y", day.format(yesterday.getTime()))
            + post("http://b/", "Second", "", day.format(yesterday.getTime()))
            + post("http://t/", "Today", "", today) + "</posts>");
      // An unclosed #foreach directive, so Velocity fails to parse this template.
      write("target/bad.vm", "#foreach(");
      apiPort = freePort();
      blogPort = freePort();
      // Both mains return once their servers are listening, and the servers keep serving for the
      // rest of the test run.
      DeliciousApiServer.main(new String[] {"" + apiPort, "target/test-posts.xml", "user", "pw"});
      BlogServer.main(new String[] {"" + blogPort, "blogger", "bpw"});
   }

   @Test
   public void usageIsPrintedWithoutArguments() throws Exception {
      assertTrue(main().contains("Configuring DeliciousPoster:"));
   }

   @Test
   public void settingsAreReadFromTheProperties() throws Exception {
      DeliciousPosterConfig config = DeliciousPosterConfig.parseProperties(config("blogid", "7"));
      assertEquals("user", config.getDelicioususername());
      assertEquals("pw", config.getDeliciouspassword());
      assertEquals("blogger", config.getBlogusername());
      assertEquals("bpw", config.getBlogpassword());
      assertEquals("http://localhost:" + blogPort + "/RPC2", config.getBlogurl());
      assertEquals("7", config.getBlogid());
      assertEquals("delicious.vm", config.getVelocitytemplate());
      assertEquals("http://localhost:" + apiPort + "/", config.getApiEndPoint());
      // With apiEndPoint removed from the file, the public endpoint is the default.
      config = DeliciousPosterConfig.parseProperties(config("apiEndPoint", null));
      assertEquals("https://api.del.icio.us/", config.getApiEndPoint());

      // Runs in a separate JVM because main ends with exit status 1 here, which would otherwise
      // stop the test JVM.
      Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "net.lannovia.blog.DeliciousPoster",
            "target/missing.properties").redirectErrorStream(true).start();
      // The "\A" delimiter makes the whole output one token.
      String out = new Scanner(child.getInputStream()).useDelimiter("\\A").next();
      assertEquals(1, child.waitFor());
      assertTrue(out.contains("The properties file you specified could not be found."));
   }

   @Test
   public void getEntriesReturnsTheDaysPostsInOrder() throws Exception {
      DeliciousPosterConfig config = DeliciousPosterConfig.parseProperties(config("blogid", "7"));
      // Today's post is left out, and the order follows the posts file.
      List posts = DeliciousPoster.getEntries(config, yesterday.getTime());
      assertEquals(2, posts.size());
      Post first = (Post) posts.get(0);
      assertEquals("http://a/", first.getHref());
      assertEquals("A & B <c>", first.getDescription());
      assertEquals("x < y", first.getExtended());
      assertEquals("Second", ((Post) posts.get(1)).getDescription());
      // The API server answers 401 and the client returns an empty list instead of throwing.
      config.setDeliciouspassword("wrong");
      assertEquals(0, DeliciousPoster.getEntries(config, yesterday.getTime()).size());
   }

   @Test
   public void mainPostsOneEntryOfTheDaysLinks() throws Exception {
      // The last argument is a day offset: -1 for yesterday, 0 for today, -2 for a day with no
      // posts.
      String out = main(config("blogid", "7"), "-1");
      // Calendar.MONTH is zero-based, hence the +1; no part is zero-padded.
      String title = "Links: " + (yesterday.get(Calendar.MONTH) + 1) + "-"
            + yesterday.get(Calendar.DATE) + "-" + yesterday.get(Calendar.YEAR);
      // This is BlogServer.newPost's printout of the blog id, publish flag, title and description.
      assertTrue(out, out.contains("blog 7, publish true\ntitle: " + title + "\ndescription:\n<ul>\n"
            + "<li><a href=\"http://a/\">A &amp; B &lt;c&gt;</a> x &lt; y</li>\n"
            + "<li><a href=\"http://b/\">Second</a> </li>\n</ul>\n\n"));
      // The output must end with a line of digits, matching the numeric id that newPost returns.
      assertTrue(out, out.matches("(?s).*\n\\d+\n"));

      out = main(config("blogid", "7"), "0");
      assertTrue(out.contains("<li><a href=\"http://t/\">Today</a> </li>\n</ul>"));
      assertFalse(out.contains("Second"));

      out = main(config("blogid", "7"), "-2");
      assertTrue(out.contains("no entries found for date."));
      // No entries means no post reaches the blog server.
      assertFalse(out.contains("title: "));
   }

   @Test
   public void renderingFailuresAreReported() throws Exception {
      String out = main(config("velocitytemplate", "target/missing.vm"), "-1");
      assertTrue(out.contains("The Velocity template wasn't found."));
      // A template failure must stop the run before anything is posted.
      assertFalse(out, out.contains("title: "));
      out = main(config("velocitytemplate", "target/bad.vm"), "-1");
      assertTrue(out.contains("The Velocity template couldn't be parsed: "));
      assertFalse(out, out.contains("title: "));
   }

   @Test
   public void publishingFailuresAreReported() throws Exception {
      // The three cases are a malformed URL, a port with no listener, and a wrong blog password,
      // which makes newPost throw.
      assertTrue(main(config("blogurl", "not a url"), "-1")
            .contains("The MT URL you used isn't valid."));
      assertTrue(main(config("blogurl", "http://localhost:" + freePort() + "/RPC2"), "-1")
            .contains("There was a problem contacting your MT server."));
      assertTrue(main(config("blogpassword", "wrong"), "-1")
            .contains("There was a problem contacting your XML-RPC service."));
   }

   /** Runs main and returns what it (and the blog stand-in) printed to standard output. */
   private static String main(String... args) {
      // System.out is restored in finally so a throwing main does not leave later output captured.
      // The blog server prints during the synchronous XML-RPC call, so its text lands in this
      // buffer too.
      PrintStream saved = System.out;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      System.setOut(new PrintStream(out, true));
      try {
         DeliciousPoster.main(args);
      } finally {
         System.setOut(saved);
      }
      return out.toString();
   }

   /** Writes the stand-ins' settings with one key changed (or removed, for null). */
   private static String config(String key, String value) throws Exception {
      Properties props = new Properties();
      props.setProperty("delicioususername", "user");
      props.setProperty("deliciouspassword", "pw");
      props.setProperty("apiEndPoint", "http://localhost:" + apiPort + "/");
      props.setProperty("blogusername", "blogger");
      props.setProperty("blogpassword", "bpw");
      props.setProperty("blogurl", "http://localhost:" + blogPort + "/RPC2");
      props.setProperty("blogid", "7");
      props.setProperty("velocitytemplate", "delicious.vm");
      // Removing first means a null value leaves the key absent.
      props.remove(key);
      if (value != null) {
         props.setProperty(key, value);
      }
      // Each call overwrites the same file.
      FileOutputStream file = new FileOutputStream("target/test.properties");
      props.store(file, null);
      file.close();
      return "target/test.properties";
   }

   private static String post(String href, String description, String extended, String time) {
      // Values go into the attributes unescaped, so callers pass text that is already XML-escaped.
      return "<post href=\"" + href + "\" description=\"" + description + "\" extended=\""
            + extended + "\" tag=\"t\" time=\"" + time + "\"/>";
   }

   private static void write(String path, String text) throws Exception {
      FileWriter writer = new FileWriter(path);
      writer.write(text);
      writer.close();
   }

   private static int freePort() throws Exception {
      // Port 0 lets the system pick a free port. The socket is closed so a server can bind that
      // port, or, as in publishingFailuresAreReported, so it can serve as a port with no listener.
      ServerSocket socket = new ServerSocket(0);
      socket.close();
      return socket.getLocalPort();
   }
}

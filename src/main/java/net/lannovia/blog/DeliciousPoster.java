/*
 * Publishes one day's del.icio.us bookmarks as a blog post. main loads settings from the
 * properties file named by the first argument and picks a day from an optional offset. It fetches
 * that day's posts through getEntries, HTML-escapes their text in place, renders them through the
 * configured Velocity template, and sends the result with postToMT as an XML-RPC
 * metaWeblog.newPost call. The config object is the only state shared between these steps, and
 * each later step needs the output of the one before it.
 */
package net.lannovia.blog;

import del.icio.us.Delicious;
import del.icio.us.beans.Post;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;

/**
 * Holds only static methods, so every setting reaches the helpers through the config argument.
 */
public class DeliciousPoster {
   public static void main(String[] args) {
      // With no properties path given, only the usage text is printed and nothing is fetched or
      // posted.
      if (args.length < 1) {
         DeliciousPoster.printUsage();
      } else {        
         String properties = args[0];
         
         // grab config settings
         DeliciousPosterConfig config = null;
         // A missing or unreadable properties file raises IOException, and the program exits with
         // status 1 before any network call.
         try {
            config = DeliciousPosterConfig.parseProperties(properties);
         } catch (IOException e) {
            System.out.println("The properties file you specified " +
                  "could not be found.");
            System.exit(1);
         }
         
         // determine the date of interest
         int previousDays = -1;
         // The second argument is a signed day offset; without it the offset stays -1, meaning the
         // previous day.
         if (args.length > 1) {
            previousDays = Integer.parseInt(args[1]);   
         }  
               
         Calendar calendar = Calendar.getInstance();
         // Calendar.add carries into larger fields, so an offset of -1 on the first of a month
         // lands on the last day of the previous month; the next lines move that day to 00:00:00.
         calendar.add(Calendar.DATE, previousDays);
         calendar.set(Calendar.HOUR_OF_DAY,0);
         calendar.set(Calendar.MINUTE,0);
         calendar.set(Calendar.SECOND,0);
         // Despite the variable name, this is whichever day the offset selects, so -7 gives the
         // day a week back.
         Date yesterday = calendar.getTime();
                  
         System.out.println(yesterday.toString());
         
         // grab entries from Delicious for the date of interest
         List entries = DeliciousPoster.getEntries(config, yesterday);
         
         // if no entries were found, print a message instead of posting
         if (entries.size() > 0) {
            
            // escape entry members in right format
            Post post;
            // Descriptions and extended notes are replaced in place with HTML-escaped text, for
            // example & becomes &amp;, so the template inserts them without further escaping.
            for (int i=0; i < entries.size(); i++) {
               post = (Post)entries.get(i);
               post.setDescription(
                     StringEscapeUtils.escapeHtml(post.getDescription()));
               post.setExtended(
                     StringEscapeUtils.escapeHtml(post.getExtended()));
            }
                        
            // render the post body from the Velocity template
            StringWriter sw = new StringWriter();
            try {
               // Velocity must be initialised before getTemplate is called; here it runs with its
               // default settings.
               Velocity.init();
               
               VelocityContext context = new VelocityContext();
               
               // The template receives $posts as an array of Post objects and $config as the
               // settings object, which it can read through its getters.
               context.put("posts",entries.toArray());
               context.put("config",config);
               
               Template template = Velocity.getTemplate(config.getVelocitytemplate());
               template.merge(context, sw);
            } catch (ResourceNotFoundException rnfe) {
               System.out.println(
                  "The Velocity template wasn't found.");
               return;
            } catch (ParseErrorException pee) {
               System.out.println(
                  "The Velocity template couldn't be parsed: " + pee.getMessage());
               return;
            } catch (MethodInvocationException mie) {
               System.out.println(
                  "The Velocity template execution failed.");
               return;
            } catch (Exception e) {
               System.out.println("The Velocity process failed.");
               return;
            }
            
            // generate blog title based on date
            String title = "Links: " + 
               (calendar.get(Calendar.MONTH)+1) + "-" + 
               calendar.get(Calendar.DATE) + "-" +
               calendar.get(Calendar.YEAR);
            // The title above adds 1 to MONTH because Calendar months count from zero, so month
            // index 2 on day 5 becomes "Links: 3-5-" followed by the year.
            System.out.println(sw.toString());
            
            // post it        
            try {
               // Each failure is reported and main then ends normally; only a bad URL also prints
               // a stack trace.
               DeliciousPoster.postToMT(config,title,sw.toString());
            } catch (MalformedURLException e1) {
               System.out.println("The MT URL you used isn't valid.");
               e1.printStackTrace();
            } catch (IOException e1) {
               System.out.println("There was a problem contacting your MT server.");
            } catch (XmlRpcException e1) {
               System.out.println("There was a problem contacting your XML-RPC service.");
            }
         } else { 
            System.out.println("no entries found for date.");
         }
      }
   }
   
   /**
    * Builds a client from the stored username, password and API endpoint, then asks for the posts
    * on the given date. main casts every element of the returned list to Post.
    */
   public static List getEntries(DeliciousPosterConfig config, Date date) {
      Delicious yummy = new Delicious(config.getDelicioususername(), 
            config.getDeliciouspassword(), config.getApiEndPoint());
      return yummy.getPostsForDate(null, date);
   }
   
   public static void postToMT(DeliciousPosterConfig config,
         String title, String body) 
            throws MalformedURLException, IOException, XmlRpcException {
      // blogurl must be a well-formed URL, otherwise MalformedURLException is thrown before any
      // request is made.
      XmlRpcClient xmlrpc = new XmlRpcClient(config.getBlogurl());
      // The post struct carries the date-based title and the rendered template as its description.
      Hashtable structContents = new Hashtable();
      structContents.put("title",title);
      structContents.put("description",body);
      Boolean publish = new Boolean(true);
      // metaWeblog.newPost takes its arguments by position: blog id, username, password, post
      // struct, then the publish flag.
      Vector params = new Vector();
      params.add(config.getBlogid());
      params.add(config.getBlogusername());
      params.add(config.getBlogpassword());
      params.add(structContents);
      params.add(publish);
      // The server's reply, normally the new post's id, is printed without being checked.
      Object message = xmlrpc.execute("metaWeblog.newPost", params);    
      System.out.println(message.toString());
   }
   
   /**
    * The two classpath examples differ only in separator and path style, with ';' and backslashes
    * on Windows and ':' and slashes on Linux.
    */
   public static void printUsage() {
      String linesep = "-------------------------------------";      
      System.out.println("\n\n" + "Configuring DeliciousPoster:" + "\n" + linesep + "\n" +
            "Edit the included config.properties file so that it includes " +
            "your Movable Type username / password / URL and Blog ID and " +
            "your del.icio.us username and password. Optionally edit the " +
            "included Velocity template or create your own and update the " +
            "path to it in config.properties." + "\n\n" +
            "Using DeliciousPoster:" + "\n" + linesep + "\n" +
            "Windows:" + "\n" +
               "java -cp lib\\commons-codec-1.3.jar;" +
               "lib\\commons-httpclient-3.0-rc2.jar;" +
               "lib\\commons-logging-1.0.4.jar;" +
               "lib\\delicious-1.6.jar;" +
               "lib\\xmlrpc-1.2-b1.jar;" +
               "lib\\commons-collections-3.1.jar;" +
               "lib\\commons-lang.jar;" +
               "lib\\log4j-1.2.11.jar;" +
               ". net.lannovia.blog.DeliciousPoster $x $y" + "\n\n" + 
            "Linux:" + "\n" +
               "java -cp lib/commons-codec-1.3.jar:" +
               "lib/commons-httpclient-3.0-rc2.jar:" +
               "lib/commons-logging-1.0.4.jar:" +
               "lib/delicious-1.6.jar:" +
               "lib/xmlrpc-1.2-b1.jar:" +
               "lib/commons-collections-3.1.jar:" +
               "lib/commons-lang.jar:" +
               "lib/log4j-1.2.11.jar:. net.lannovia.blog.DeliciousPoster $x $y" + "\n\n" + 
            "where $x is the name of your configuration document (the sample " +
            "provided is called config.properties) and $y is a number less than " +
            "or equal to zero that indicates how many days previous you'd like to " +
            "go to retrieve your del.icio.us feed (ie: -1 is yesterday, -7 is last " +
            "week, etc)."
      );
   }
}

/*
 * Stand-in for the del.icio.us client library, which no registry serves: the one call that
 * DeliciousPoster makes, a GET of <apiEndPoint>posts/get with HTTP Basic auth.
 */
package del.icio.us;

import del.icio.us.beans.Post;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Delicious {
   private String username;
   private String password;
   private String apiEndPoint;

   public Delicious(String username, String password, String apiEndPoint) {
      this.username = username;
      this.password = password;
      this.apiEndPoint = apiEndPoint;
   }

   /**
    * Returns the posts of the date's local calendar day, optionally of one tag, in the order the
    * server gives them. On any failure the reason goes to standard error and the list is empty.
    */
   public List getPostsForDate(String tag, Date date) {
      List posts = new ArrayList();
      try {
         String url = apiEndPoint + "posts/get?dt=" + new SimpleDateFormat("yyyy-MM-dd").format(date);
         if (tag != null) {
            url += "&tag=" + URLEncoder.encode(tag, "UTF-8");
         }
         HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
         String credentials = username + ":" + password;
         connection.setRequestProperty("Authorization",
               "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
         InputStream in = connection.getInputStream();
         NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
               .getElementsByTagName("post");
         in.close();
         for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            Post post = new Post();
            post.setHref(element.getAttribute("href"));
            post.setDescription(element.getAttribute("description"));
            post.setExtended(element.getAttribute("extended"));
            posts.add(post);
         }
      } catch (Exception e) {
         System.err.println("del.icio.us request failed: " + e);
      }
      return posts;
   }
}

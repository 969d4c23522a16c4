/*
 * Stand-in for the blog's XML-RPC server, which can't be had here. It listens on localhost with
 * xmlrpc's own WebServer and takes metaWeblog.newPost, printing each entry instead of publishing.
 * Usage: BlogServer <port> <username> <password>
 */
package standin;

import java.net.InetAddress;
import java.util.Hashtable;

import org.apache.xmlrpc.WebServer;

public class BlogServer {
   private String username;
   private String password;
   private int lastId = 0;

   public BlogServer(String username, String password) {
      this.username = username;
      this.password = password;
   }

   public synchronized String newPost(String blogid, String user, String pass,
         Hashtable struct, boolean publish) throws Exception {
      if (!username.equals(user) || !password.equals(pass)) {
         throw new Exception("Invalid login");
      }
      System.out.println("blog " + blogid + ", publish " + publish + "\ntitle: " + struct.get("title")
            + "\ndescription:\n" + struct.get("description"));
      return String.valueOf(++lastId);
   }

   public static void main(String[] args) {
      int port = Integer.parseInt(args[0]);
      WebServer server = new WebServer(port, InetAddress.getLoopbackAddress());
      server.addHandler("metaWeblog", new BlogServer(args[1], args[2]));
      server.start();
      System.out.println("blog XML-RPC stand-in on http://localhost:" + port + "/RPC2");
   }
}

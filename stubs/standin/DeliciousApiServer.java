/*
 * Stand-in for the del.icio.us API server, which can't be had here. It listens on localhost and
 * answers GET .../posts/get?dt=YYYY-MM-DD[&tag=T] from a posts file in the API's own XML form,
 * re-read on every request.
 * Usage: DeliciousApiServer <port> <posts file> <username> <password>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeliciousApiServer {
   public static void main(String[] args) throws Exception {
      final File posts = new File(args[1]);
      final String expected = "Basic " + Base64.getEncoder().encodeToString(
            (args[2] + ":" + args[3]).getBytes("UTF-8"));
      HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
      server.createContext("/", exchange -> {
         try {
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
               exchange.sendResponseHeaders(401, -1);
            } else if (!exchange.getRequestURI().getPath().endsWith("/posts/get")) {
               exchange.sendResponseHeaders(404, -1);
            } else {
               answer(exchange, posts);
            }
         } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
         } finally {
            exchange.close();
         }
      });
      server.start();
      System.out.println("del.icio.us API stand-in on http://localhost:" + args[0] + "/");
   }

   private static void answer(HttpExchange exchange, File posts) throws Exception {
      Map query = new HashMap();
      String raw = exchange.getRequestURI().getRawQuery();
      for (String pair : (raw == null ? "" : raw).split("&")) {
         String[] parts = pair.split("=", 2);
         query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
      }
      String day = (String) query.get("dt");
      String tag = (String) query.get("tag");
      Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(posts);
      NodeList nodes = document.getElementsByTagName("post");
      for (int i = nodes.getLength() - 1; i >= 0; i--) {
         Element post = (Element) nodes.item(i);
         boolean onDay = day != null && post.getAttribute("time").startsWith(day);
         boolean tagged = tag == null
               || Arrays.asList(post.getAttribute("tag").split(" ")).contains(tag);
         if (!onDay || !tagged) {
            post.getParentNode().removeChild(post);
         }
      }
      exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
      exchange.sendResponseHeaders(200, 0);
      OutputStream out = exchange.getResponseBody();
      TransformerFactory.newInstance().newTransformer()
            .transform(new DOMSource(document), new StreamResult(out));
      out.close();
   }
}

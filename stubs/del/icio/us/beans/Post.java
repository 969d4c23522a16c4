/*
 * Stand-in for the del.icio.us client library's Post bean, which no registry serves: only the
 * fields that DeliciousPoster and its template use.
 */
package del.icio.us.beans;

public class Post {
   private String href;
   private String description;
   private String extended;

   public String getHref() {
      return href;
   }

   public void setHref(String href) {
      this.href = href;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getExtended() {
      return extended;
   }

   public void setExtended(String extended) {
      this.extended = extended;
   }
}

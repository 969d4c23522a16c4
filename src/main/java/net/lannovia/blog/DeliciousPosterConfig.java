package net.lannovia.blog;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Settings read from a properties file. Instances come only from parseProperties, since the
 * constructor is private.
 */
public class DeliciousPosterConfig {
   
   private String apiEndPoint;
   private String blogusername;
   private String blogpassword;
   private String blogurl;
   private String blogid;
   private String delicioususername;
   private String deliciouspassword;
   private String velocitytemplate;
   
   private DeliciousPosterConfig() {}
   
   public static DeliciousPosterConfig parseProperties(String properties)
      throws IOException {
      
      Properties props = new Properties();
      // A relative path resolves against the working directory. A missing file raises
      // FileNotFoundException, an IOException, which main reports as a missing properties file.
      FileInputStream in = new FileInputStream(properties);
      try {
         props.load(in);
      } finally {
         in.close();
      }
            
      DeliciousPosterConfig config = new DeliciousPosterConfig(); 
      
      // Keys are case-sensitive. Only apiEndPoint falls back to a default; any other absent key
      // leaves its field null with no check here. Such gaps surface only later, when the value is
      // used for login, posting or loading the template.
      config.setDelicioususername(props.getProperty("delicioususername"));
      config.setDeliciouspassword(props.getProperty("deliciouspassword"));
     
      config.setBlogusername(props.getProperty("blogusername"));
      config.setBlogpassword(props.getProperty("blogpassword"));
      config.setBlogurl(props.getProperty("blogurl"));
      config.setBlogid(props.getProperty("blogid"));
      
      config.setVelocitytemplate(props.getProperty("velocitytemplate"));
      
      // path to del.icio.us API end point
      config.setApiEndPoint(
         props.getProperty("apiEndPoint", "https://api.del.icio.us/"));
      
      return config;
   } 

   /**
    * @return Returns the blogid.
    */
   public String getBlogid() {
      return blogid;
   }
   /**
    * @param blogid The blogid to set.
    */
   public void setBlogid(String blogid) {
      this.blogid = blogid;
   }
   /**
    * @return Returns the blogpassword.
    */
   public String getBlogpassword() {
      return blogpassword;
   }
   /**
    * @param blogpassword The blogpassword to set.
    */
   public void setBlogpassword(String blogpassword) {
      this.blogpassword = blogpassword;
   }
   /**
    * @return Returns the blogurl.
    */
   public String getBlogurl() {
      return blogurl;
   }
   /**
    * @param blogurl The blogurl to set.
    */
   public void setBlogurl(String blogurl) {
      this.blogurl = blogurl;
   }
   /**
    * @return Returns the blogusername.
    */
   public String getBlogusername() {
      return blogusername;
   }
   /**
    * @param blogusername The blogusername to set.
    */
   public void setBlogusername(String blogusername) {
      this.blogusername = blogusername;
   }
   /**
    * @return Returns the deliciouspassword.
    */
   public String getDeliciouspassword() {
      return deliciouspassword;
   }
   /**
    * @param deliciouspassword The deliciouspassword to set.
    */
   public void setDeliciouspassword(String deliciouspassword) {
      this.deliciouspassword = deliciouspassword;
   }
   /**
    * @return Returns the delicioususername.
    */
   public String getDelicioususername() {
      return delicioususername;
   }
   /**
    * @param delicioususername The delicioususername to set.
    */
   public void setDelicioususername(String delicioususername) {
      this.delicioususername = delicioususername;
   }
   /**
    * @return Returns the velocitytemplate.
    */
   public String getVelocitytemplate() {
      return velocitytemplate;
   }
   /**
    * @param velocitytemplate The velocitytemplate to set.
    */
   public void setVelocitytemplate(String velocitytemplate) {
      this.velocitytemplate = velocitytemplate;
   }

   public String getApiEndPoint() {
      return apiEndPoint;
   }

   public void setApiEndPoint(String apiEndPoint) {
      this.apiEndPoint = apiEndPoint;
   }
}

package com.syrorio.jbroker.web.core;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keys are name + path + domain; the TreeMap keeps toString output in key order.
 */
public class Cookies {

   private boolean _debug;
   private TreeMap _cookies;
   private static final String _PATH = "Path";
   private static final String _PORT = "Port";
   private static final String _DOMAIN = "Domain";
   private static final String _DISCARD = "Discard";
   private static final String _MAX_AGE = "Max-Age";
   private static final String _COMMENT = "Comment";
   private static final String _COMMENT_URL = "CommentURL";

   public Cookies() {
      _debug = false;
      _cookies = new TreeMap();
   }

   /**
    * Returns the live map, so callers' changes affect this object.
    */
   public Map getCookies() {
      return _cookies;
   }

   /**
    * Cookies are joined with ',' in key order.
    */
   public String toString() {
      StringBuffer buf = new StringBuffer();
      Iterator it = _cookies.entrySet().iterator();
      while (it.hasNext()) {
         buf.append(((Cookie)((Map.Entry)it.next()).getValue()).getCookieString());
         if (it.hasNext()) {
            buf.append(',');
         }
      }

      return new String(buf);
   }

   /**
    * Parses a header value into Cookie objects; a ',' after a value or a flag closes the current
    * cookie (one in an Expires date does not), and each ';' starts the next pair or flag.
    */
   public void readCookieInfo(String value) {
      TreeMap cookieAttributes = new TreeMap(String.CASE_INSENSITIVE_ORDER);
      int start = 0;
      String cName = null;
      String cVal = null;
      boolean first = true;

      while (true) {
         // We have some issues here since it is not really SetCookie2, so some
         // of the data coming back may be wrong.
         // We first check for foo=sss; and for $Path is missing =. It may be
         // an error, but we accept it as an attribute anyway.

         int eq = value.indexOf('=', start);
         int devider = value.indexOf(';', start);
         // A flag (Secure, Discard) may also end at a ',' that closes the cookie.
         int comma = value.indexOf(',', start);
         if (comma != -1 && (devider == -1 || comma < devider)) {
            devider = comma;
         }
         // If we have $ path, then it is an attribute.
         if (devider != -1 && (eq == -1 || devider < eq)) {
            String attribute = value.substring(start, devider).trim();
            // We will just move attribute to the list and move on. It has no
            // values but could have meaning.
            cookieAttributes.put(attribute, attribute);
            start = devider + 1;
            if (devider == comma && !first) {
               putCookie(new Cookie(cName, cVal, cookieAttributes));
               cookieAttributes = new TreeMap(String.CASE_INSENSITIVE_ORDER);
               first = true;
            }
            continue;
         }

         // Without a further '=' the rest is a last flag (HttpOnly, Secure), which ends the cookie.
         if (eq == -1) {
            String attribute = value.substring(start).trim();
            cookieAttributes.put(attribute, attribute);
            if (!first) {
               putCookie(new Cookie(cName, cVal, cookieAttributes));
            }
            break;
         }

         // We have a cookie with equal sign, check for attributes. They come
         // after a comma.
         String cName1 = value.substring(start, eq).trim();
         String cVal1 = null;

         // Now we need to pull the value out considering the value could be
         // surrounded by quotes making us ignore ; or , inside.
         int valueStart = eq + 1;
         int valueEnd = -1;
         // A quoted value may contain ';' or ','; the quotes are stripped.
         if (valueStart < value.length() && value.charAt(valueStart) == '"') {
            // check to see where the end quote is
            ++valueStart;
            valueEnd = value.indexOf('"', valueStart);
         } else {
            valueEnd = value.indexOf(';', valueStart);
            // A ',' ends the value too (the next cookie follows), except in an Expires date.
            comma = value.indexOf(',', valueStart);
            if (comma != -1 && (valueEnd == -1 || comma < valueEnd) && !cName1.equalsIgnoreCase("Expires")) {
               valueEnd = comma;
            }
         }

         // If it can't find the end quote or the next ;, we know it is the end.
         if (valueEnd == -1) {
            valueEnd = value.length();
         }

         String val = value.substring(valueStart, valueEnd);
         if (first) {
            cName = cName1;
            cVal = val;
            first = false;
         }

         if (_debug) {
            System.out.println("cName=" + cName1);
            System.out.println("cVal=" + val);
         }
         // Add it to list and check to see if it has more or not.
         cookieAttributes.put(cName1, val);

         // We need to find out if more cookies are coming, a comma, then
         // attributes or just end of it. A comma after the next ';' belongs to a later
         // attribute (Expires=Wed, 09 Jun ...).
         int nextCookie = value.indexOf(',', valueEnd);
         int nextSemi = value.indexOf(';', valueEnd);
         if (nextCookie == -1 || (nextSemi != -1 && nextSemi < nextCookie)) {
            nextCookie = valueEnd;
         } else {
            // If this cookie is of max-age = 0 we remove it because it is
            // expired.
            putCookie(new Cookie(cName, cVal, cookieAttributes));
            cookieAttributes = new TreeMap(String.CASE_INSENSITIVE_ORDER);
            // The next cookie's name=value follows the comma.
            first = true;
            start = nextCookie + 1;
            continue;
         }

         int nextAttribute = value.indexOf(';', nextCookie);
         // No further ';' ends the header, so the last cookie is built here.
         if (nextAttribute != -1) {
            // skip the ;
            start = nextAttribute + 1;
         } else {
            // Need to cook one up
            putCookie(new Cookie(cName, cVal, cookieAttributes));
            break;
         }
      }
   }

   /**
    * An equal key replaces the earlier cookie; a discarded or expired one (Max-Age=0) removes it.
    */
   private void putCookie(Cookie cookie) {
      if (!cookie.discard()) {
         _cookies.put(cookie.getKey(), cookie);
      } else {
         _cookies.remove(cookie.getKey());
      }
   }

   private static class Cookie {
      private String _name;
      private String _value;
      private String _path;
      private String _domain;
      private String _port;
      private String _comment;
      private String _commentURL;
      private boolean _discard;
      private double _maxAge;
      private long _ageStart;

      private Cookie(String name, String value, Map attributes) {
         _name = name;
         _value = value;
         // -1 means no Max-Age was given.
         _maxAge = -1;
         _path = (String) attributes.get(_PATH);
         // All paths are always in lowercase
         if (_path != null) {
            _path = _path.toLowerCase();
         }
         // All domains are lower case.
         _domain = (String) attributes.get(_DOMAIN);
         if (_domain != null) {
            _domain = _domain.toLowerCase();
         }
         _port = (String) attributes.get(_PORT);
         _comment = (String) attributes.get(_COMMENT);
         _commentURL = (String) attributes.get(_COMMENT_URL);
         // Discard is a flag: any value marks it.
         _discard = attributes.get(_DISCARD) != null;

         String age = (String) attributes.get(_MAX_AGE);
         if (age != null) {
            // A non-numeric Max-Age throws NumberFormatException.
            _maxAge = Double.parseDouble(age);
            _ageStart = (new Date()).getTime();
         }
      }

      /**
       * A null path or domain appears as "null", e.g. "id" + null + null gives "idnullnull".
       */
      private String getKey() {
         return _name + _path + _domain;
      }

      private boolean discard() {
         if (_discard) {
            return true;
         }

         // Capture Age == 0 Here.
         if (_maxAge == 0) {
            return true;
         }

         // Check Max Age as well
         if (_ageStart != 0) {
            return (new Date()).getTime() - _ageStart > _maxAge;
         }
         return false;
      }

      private String getCookieString() {
         return toString();
      }

      /**
       * Writes name=value; plus $Path, $Domain, $Comment and $CommentURL; port, discard and
       * max-age are not written.
       */
      public String toString() {
         StringBuffer buf = new StringBuffer();
         buf.append(_name);
         buf.append('=');
         buf.append(_value);
         buf.append(';');
         if (_path != null) {
            buf.append('$');
            buf.append(_PATH);
            buf.append('=');
            buf.append(_path);
            buf.append(';');
         }
         if (_domain != null) {
            buf.append('$');
            buf.append(_DOMAIN);
            buf.append('=');
            buf.append(_domain);
            buf.append(';');
         }
         if (_comment != null) {
            buf.append('$');
            buf.append(_COMMENT);
            buf.append('=');
            buf.append(_comment);
            buf.append(';');
         }
         if (_commentURL != null) {
            buf.append('$');
            buf.append(_COMMENT_URL);
            buf.append('=');
            buf.append(_commentURL);
            buf.append(';');
         }
         return new String(buf);
      }
   }
}

/**
 * Holds no fields or methods beyond the empty constructor.
 */
class Cookies$1
{

    Cookies$1()
    {
    }
}

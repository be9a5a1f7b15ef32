/*
 * String keys for user credentials, HTTP content type and location, and root, each accepted as a
 * delegate property name.
 */
package com.syrorio.jbroker.web.core;

public interface Constants {

   public static final String USER_ID = "user.id";
   public static final String USER_PASSWORD = "user.password";

   public static final String HTTP_CONTENT_TYPE = "http.content.type";
   
   public static final String HTTP_CONTENT_LOCATION = "http.content.location";

   public static final String ROOT = "root";
}

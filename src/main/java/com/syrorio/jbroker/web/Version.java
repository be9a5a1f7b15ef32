/*
 * Prints the product name and version, "2" plus ".1" giving "jBroker Web 2.1", and adds the build
 * stamp when the first argument is -build.
 */
package com.syrorio.jbroker.web;

public class Version {
   private static String _major = "2";
   private static String _minor = ".1";
   private static String _product = "jBroker Web";
   private static String _build = "Mon Jan 13 10:15:42 EST 2003";

   public static void main(String[] args) {
      System.out.print(_product + " " + _major + _minor);
      if (args.length > 0 && args[0].equals("-build")) {
         System.out.print(" (build " + _build + ")");
      }
      System.out.println();
   }
}

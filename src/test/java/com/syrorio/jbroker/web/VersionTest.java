/*
 * Checks the text Version.main prints. With no arguments it prints the product and version alone,
 * and it adds a build stamp in parentheses only when -build is given.
 */
package com.syrorio.jbroker.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest {
   /**
    * Swaps System.out for a UTF-8 buffer while main runs, restores the old stream in finally even
    * if main throws, and returns the trimmed output.
    */
   private static String run(String[] args) throws Exception {
      PrintStream old = System.out;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      System.setOut(new PrintStream(bytes, true, "UTF-8"));
      try {
         Version.main(args);
      } finally {
         System.setOut(old);
      }
      return bytes.toString("UTF-8").trim();
   }

   @Test
   public void printsProductAndVersion() throws Exception {
      assertEquals("jBroker Web 2.1", run(new String[0]));
   }

   @Test
   public void buildStampOnlyWithBuildOption() throws Exception {
      String out = run(new String[] {"-build"});
      assertTrue(out, out.startsWith("jBroker Web 2.1 (build "));
      assertTrue(out, out.endsWith(")"));
      // An unknown option prints the plain line without the stamp.
      assertEquals("jBroker Web 2.1", run(new String[] {"-other"}));
   }
}

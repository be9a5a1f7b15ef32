package com.syrorio.jbroker.web.core;

import com.syrorio.jbroker.web.portable.Skeleton;
import com.syrorio.jbroker.web.portable.Stub;

/**
 * Finds the generated stub class that belongs to a skeleton.
 */
public final class Util {

  private static final String SKELETON = "_ServiceSkeleton";

  /**
   * The skeleton class (or the nearest superclass) named <X>_ServiceSkeleton gives the stub
   * <X>_Stub; the generator's old style names it <X>_ServiceStub.
   */
  public static Stub loadStub(Skeleton skeleton) throws ClassNotFoundException {
    Class c = skeleton.getClass();
    // Walks up the superclasses so a subclass of the generated skeleton still finds the stub. A
    // class with no such ancestor fails.
    while (c != null && !c.getName().endsWith(SKELETON)) {
      c = c.getSuperclass();
    }
    if (c == null) {
      throw new ClassNotFoundException("no stub for " + skeleton.getClass().getName());
    }
    // E.g. a.b.Foo_ServiceSkeleton gives base a.b.Foo, so a.b.Foo_Stub is tried first, then
    // a.b.Foo_ServiceStub, both through the skeleton's class loader.
    String base = c.getName().substring(0, c.getName().length() - SKELETON.length());
    Class stubClass;
    try {
      stubClass = Class.forName(base + "_Stub", true, c.getClassLoader());
    } catch (ClassNotFoundException e) {
      stubClass = Class.forName(base + "_ServiceStub", true, c.getClassLoader());
    }
    try {
      // The stub needs an accessible no-arg constructor. Any failure is reported as
      // ClassNotFoundException with the cause kept.
      return (Stub) stubClass.newInstance();
    } catch (Exception e) {
      throw new ClassNotFoundException("failed to create " + stubClass.getName() + ": " + e, e);
    }
  }
}

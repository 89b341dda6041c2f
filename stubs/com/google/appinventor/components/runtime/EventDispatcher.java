// Stand-in for the App Inventor runtime (served by no registry): only the members this project calls.
package com.google.appinventor.components.runtime;

/** Hands a component's event to the screen that holds it, as the blocks would receive it. */
public final class EventDispatcher {
  private EventDispatcher() { }

  public static boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
    return component.form.dispatchEvent(component, eventName, args);
  }
}

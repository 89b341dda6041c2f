// Stand-in for the App Inventor runtime (served by no registry): only the members this project calls.
package com.google.appinventor.components.runtime;

/** A component with no view of its own; it keeps the screen that holds it. */
public abstract class AndroidNonvisibleComponent {
  protected final Form form;

  protected AndroidNonvisibleComponent(Form form) { this.form = form; }
}

/*
 * Declares an empty final class with no fields or methods in the widget package.
 */
package app.privimex.android.widget;

public final class NotesListRules$$ExternalSyntheticBackport0  {


  
}

// Adapter for the support library's DefaultItemAnimator under the short name that the app's code uses.
package android.support.v7.widget;

public class x extends DefaultItemAnimator {
}

// Stand-in for a code-shrinker keep marker under the short name that the app's code uses: it keeps
// nothing and changes nothing.
package b.a;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface h {
}

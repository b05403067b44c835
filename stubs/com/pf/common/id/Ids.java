// Stand-in for the maker's common library: the identifier of a data object, read from its id getter.
package com.pf.common.id;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.Supplier;

public final class Ids {
    private Ids() {
    }

    /**
     * The object's id: the value of getGuid() or getId(), else of its only public no-argument
     * String getter whose name ends in "Guid" or "Id".
     */
    public static Supplier<String> of(final Object item) {
        return () -> {
            Method found = null;
            for (Method m : item.getClass().getMethods()) {
                if (m.getParameterCount() != 0 || m.getReturnType() != String.class || Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                String n = m.getName();
                if (n.equals("getGuid") || n.equals("getId")) {
                    found = m;
                    break;
                }
                if (n.startsWith("get") && (n.endsWith("Guid") || n.endsWith("Id"))) {
                    if (found != null) {
                        throw new IllegalArgumentException("several id getters in " + item.getClass());
                    }
                    found = m;
                }
            }
            if (found == null) {
                throw new IllegalArgumentException("no id getter in " + item.getClass());
            }
            try {
                return (String) found.invoke(item);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        };
    }
}

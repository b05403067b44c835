// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.concurrent;

public class NamedThreadFactoryBuilder extends ThreadFactoryBuilder {
    @Override
    public NamedThreadFactoryBuilder setName(String name) {
        super.setName(name);
        return this;
    }

    @Override
    public NamedThreadFactoryBuilder setPriority(int priority) {
        super.setPriority(priority);
        return this;
    }
}

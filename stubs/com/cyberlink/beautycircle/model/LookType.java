// Stand-in for the community module's look category.
package com.cyberlink.beautycircle.model;

public class LookType {
    public Long id;
    public String name;
}

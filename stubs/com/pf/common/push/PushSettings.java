// Stand-in for the maker's common library.
package com.pf.common.push;

public class PushSettings {
}

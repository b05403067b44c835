// Stand-in for the maker's common library.
package com.pf.common.permission;

public class PermissionHelper {
}

/*
 * Empty package-private class with no fields, methods or annotations.
 */
package com.melbenex;

class MainApplication_ComponentTreeDeps {
}

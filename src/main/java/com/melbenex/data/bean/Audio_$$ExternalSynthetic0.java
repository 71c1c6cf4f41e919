/*
 * Declares an empty public class with no fields or methods.
 */
package com.melbenex.data.bean;

public class Audio_$$ExternalSynthetic0 {
}

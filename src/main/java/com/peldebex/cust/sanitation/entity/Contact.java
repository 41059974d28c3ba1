/*
 * Declares an empty Contact type with no fields or behaviour of its own.
 */
package com.peldebex.cust.sanitation.entity;

public class Contact {
}

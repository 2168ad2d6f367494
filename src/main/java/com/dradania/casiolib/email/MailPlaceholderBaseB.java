/*
 * Empty abstract class with no fields or methods.
 */
package com.dradania.casiolib.email;

public abstract class MailPlaceholderBaseB
{
}

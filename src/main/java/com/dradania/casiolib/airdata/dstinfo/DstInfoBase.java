/*
 * Declares an empty abstract base type that has no members of its own.
 */
package com.dradania.casiolib.airdata.dstinfo;

public abstract class DstInfoBase
{
}
//----------------------------------------------------------------------------

/*
 * Serial lookup outcomes, sent as ordinals, so their order matters.
 */
package com.dradania.casio_watch_lib;

enum PPLSerialState {
  Incomplete, Failed, Success;
}

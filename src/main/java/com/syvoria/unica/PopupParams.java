/*
 * Empty holder type with no fields or methods.
 */
package com.syvoria.unica;

class PopupParams {
}

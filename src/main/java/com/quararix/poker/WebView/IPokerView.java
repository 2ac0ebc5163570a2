/*
 * Marker interface with no members, implemented by PokerWebView.
 */
package com.quararix.poker.WebView;

public interface IPokerView {

}

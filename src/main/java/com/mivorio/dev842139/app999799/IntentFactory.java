/*
 * Two stateless helpers over Uri: prepareUri passes its argument through unchanged, and toWebUri
 * gives a link a scheme a browser can open.
 */
package com.mivorio.dev842139.app999799;

import android.net.Uri;

/**
 * Prepares link URIs for the intents that open them.
 */
final class IntentFactory {
   private IntentFactory() {
   }

   /**
    * The code is an opaque tag of the call site (5432, 5418, 5383); it changes nothing, and the
    * URI is returned as it is.
    */
   static Uri prepareUri(Uri uri, int code) {
      return uri;
   }

   /**
    * The address handed to a browser in external mode: a link without a scheme becomes an http
    * address, any other keeps its address with the scheme in lower case.
    */
   static Uri toWebUri(Uri uri) {
      if (uri.getScheme() == null) {
         return Uri.parse("http://" + uri);
      }
      return uri.normalizeScheme();
   }
}

/*
 * Static helpers, with a private constructor, that sort links by scheme, normalise tel links and
 * shorten URLs for display; no method keeps state.
 */
package com.mivorio.dev842139.app999799;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tells the web screen's links apart and formats them for messages.
 */
final class UrlHelper {
   /** Scheme of the links that open the app's own screens. */
   static final String INTERNAL_SCHEME = "mivorio";

   private UrlHelper() {
   }

   static boolean isInternalLink(Uri uri) {
      // The comparison is case-sensitive, and a URI without a scheme gives null and so is not
      // internal.
      return INTERNAL_SCHEME.equals(uri.getScheme());
   }

   /** The link as a person reads it, percent-escapes decoded. */
   static String getDisplayUrl(Uri uri) {
      return Uri.decode(uri.toString());
   }

   /** A tel link's number without separators (tel:+1 555-123 becomes tel:+1555123); other links unchanged. */
   static Uri normalize(Uri uri) {
      if ("tel".equals(uri.getScheme())) {
         // Rebuilding with fromParts drops any fragment and encodes the cleaned number again.
         return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
      }
      return uri;
   }

   /** Local pages (file, e.g. the app's assets, and about:) stay in the WebView in external mode. */
   static boolean shouldLoadInWebView(Uri uri) {
      String scheme = uri.getScheme();
      // A relative URI has no scheme and is not kept in the WebView.
      return "file".equals(scheme) || "about".equals(scheme);
   }

   /** Drops a leading http:// or https:// and a trailing slash. */
   static String formatForDisplay(String url) {
      String s = url;
      if (s.startsWith("http://")) {
         s = s.substring(7);
      } else if (s.startsWith("https://")) {
         s = s.substring(8);
      }
      if (s.endsWith("/")) {
         s = s.substring(0, s.length() - 1);
      }
      return s;
   }
}

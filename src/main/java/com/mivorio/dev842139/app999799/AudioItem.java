/*
 * Holds one track's uri, title, description, optional tags and source type, and carries it between
 * components as a Parcelable. Two items count as the same when uri and title match; description,
 * tags and type are ignored.
 */
package com.mivorio.dev842139.app999799;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: a file in the app's assets, a file at a URL, or a live stream.
 */
public class AudioItem implements Parcelable {
   
   public enum Type {
      ASSET, URL, LIVE;
      
      public boolean isLive() {
         return this == LIVE;
      }
      
      // The names used by the track types arrays, e.g. "live"
      static Type fromName(String name) {
         // Example: " live " becomes LIVE. Locale.US keeps the dotted i of a Turkish locale out of
         // the result. An unknown name throws IllegalArgumentException.
         return valueOf(name.trim().toUpperCase(Locale.US));
      }
   }
   
   public String uri;
   public String title;
   public String description;
   public String album;
   public String artist;
   public String year;
   public Type type;
   
   /**
    * album, artist and year stay null until set.
    */
   public AudioItem(String uri, String title, String description, Type type) {
      this.uri = uri;
      this.title = title;
      this.description = description;
      this.type = type;
   }
   
   static AudioItem empty() {
      // A placeholder with empty strings, so callers can read its fields without null checks.
      return new AudioItem("", "", "", Type.ASSET);
   }
   
   static boolean same(AudioItem a, AudioItem b) {
      // Example: two nulls are the same, but one null and one item are not, on either side.
      return a == b || (a != null && a.isSameItem(b));
   }
   
   boolean isSameItem(AudioItem other) {
      // TextUtils.equals treats two null values as equal.
      return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
   }
   
   boolean isUrl() {
      // LIVE counts as a URL too, so a live stream plays from its uri.
      return type != Type.ASSET;
   }
   
   boolean isAsset() {
      return type == Type.ASSET;
   }
   
   // Only files at a URL can be downloaded to the cache
   boolean isCacheable() {
      return type == Type.URL;
   }
   
   @Override
   public int describeContents() {
      return 0;
   }
   
   @Override
   public void writeToParcel(Parcel out, int flags) {
      // The write order must match the read order in CREATOR.
      out.writeString(uri);
      out.writeString(title);
      out.writeString(description);
      out.writeString(album);
      out.writeString(artist);
      out.writeString(year);
      out.writeString(type.name());
   }
   
   public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
      @Override
      public AudioItem createFromParcel(Parcel in) {
         // Type comes last in the parcel, so it is passed as null and filled in after the tags.
         AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
         item.album = in.readString();
         item.artist = in.readString();
         item.year = in.readString();
         item.type = Type.valueOf(in.readString());
         return item;
      }
      
      @Override
      public AudioItem[] newArray(int size) {
         return new AudioItem[size];
      }
   };
}

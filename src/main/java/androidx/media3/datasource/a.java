/*
 * Predicate that hands its input to one of two static methods of
 * DefaultHttpDataSource.NullFilteringHeadersMap. A value of 0 casts the input to a Map.Entry; any
 * other value casts it to a String.
 */
package androidx.media3.datasource;

import com.google.common.base.Predicate;

import java.util.Map;

public final class a implements Predicate {
   public final int a;

   public a(int i) {
       this.a = i;
   }

   @Override
   public final boolean apply(Object obj) {
       switch (this.a) {
           case 0:
               return DefaultHttpDataSource.NullFilteringHeadersMap.b((Map.Entry) obj);
           default:
               return DefaultHttpDataSource.NullFilteringHeadersMap.a((String) obj);
       }
   }
}

/*
 * Runs one of several actions on a stored target, picked by an integer id. Each case casts the
 * target, so the id must be paired with a target of the matching type or run throws
 * ClassCastException.
 */
package sk.dorvedor.slideshow;

import java.util.concurrent.Callable;

// Runs one of several actions on the given target, selected by id
public final class TargetedRunnable implements Runnable {

   public final int actionId;
   public final Object target;

   public TargetedRunnable(Object target, int actionId) {
      this.actionId = actionId;
      this.target = target;
   }

   @Override
   public final void run() {
      switch (this.actionId) {
         case 0:
            ((MountListener.CopyAction) this.target).showFinishedToastNow();
            return;
         case 1:
            ApiService.sleepThenRun((Callable) this.target);
            return;
         default:
            SlideshowActivity.refreshRightDrawerTexts((SlideshowActivity) this.target);
            return;
      }
   }
}

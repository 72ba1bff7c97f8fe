/*
 * Packs several static, argument-free actions into one Runnable type, choosing the action by the
 * integer id fixed at construction so an instance can be handed to a thread or a UI queue.
 */
package sk.dorvedor.slideshow;

// Runs one of several static actions, selected by id
public final class RunnableDispatcher implements Runnable {

   public final int actionId;

   public RunnableDispatcher(int actionId) {
      this.actionId = actionId;
   }

   @Override
   public final void run() {
      switch (this.actionId) {
         case 0:
            ContextHolder.ACTIVITY.hideAndroidNavigation();
            return;
         case 1:
            RotateScreenLayoutTimerTask.RunnableOnMainItemThread.rotateScreen();
            return;
         case 2:
            ApiServiceImpl.toggleFullscreen();
            return;
         case 3:
            MountListener.showUsbEmptyToast();
            return;
         // Every id outside 0 to 3, negatives included, reloads the screen layout.
         default:
            PlatformDependentFactoryImpl.reloadScreenLayoutOnUiThread();
            return;
      }
   }
}

/*
 * Forwards the lookup result for one AudioItem to the outer class's static handler. It stores the
 * error message in outer.lookupError only for the no-tags and unreadable codes and ignores every
 * other error code.
 */
package com.cymelin.belmirs;

final class Audioplayer_1580153787_1784c6410e_LoadListener
implements LookupTask.LoadListener
{
  final Audioplayer_1580153787_1784c6410e outer;
  final AudioItem item;

  Audioplayer_1580153787_1784c6410e_LoadListener(Audioplayer_1580153787_1784c6410e outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult(LookupResult result)
  {
    Audioplayer_1580153787_1784c6410e.handleLookupResult(outer, item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    if ((code == LookupTask.ERROR_NO_TAGS) || (code == LookupTask.ERROR_UNREADABLE))
      outer.lookupError = message;
  }
}

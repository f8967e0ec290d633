package com.rennonor.sholawatnabi.lengkapoffline;

/**
 * What watches the audio cache for a screen (the screens keep one and drop it on disconnect).
 */
public interface CacheObserver
{
}

/** Real pixels for the frame checks; one graphics mode, so the native library loads once. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.welvetor.gViewer;

import org.robolectric.annotation.GraphicsMode;

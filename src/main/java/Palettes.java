/**
 * Static tables of 24-bit 0xRRGGBB colours for tiles, sparks and recipe shading, read by index.
 */
final class Palettes {
    final static int[] tileColors = new int[]{ 0x000000, 0xD02329, 0xF27430, 0xFFC700, 0xF156FF, 0x9BD906, 0x36ADE0, 0xF8962D, 0x6C7C7C, 0x9BD906 };
    final static int[] sparkColors = new int[]{ 0x92DDF4, 0x36ADE0, 0x386B81, 0xFEEA53, 0xEB2F35 };
    final static int[] recipeDarkColors = new int[]{ 0x619C1E, 0x9C1E1E, 0xE7AE00 };
    final static int[] recipeLightColors = new int[]{ 0xEBF4B4, 0xFFD4BB, 0xFAE8AA };
}

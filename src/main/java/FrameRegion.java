/**
 * Plain holder of four short edges and a frame number.
 */
final class FrameRegion
{
	short left, top, right, bottom, frame;
}

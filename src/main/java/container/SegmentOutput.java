package container;

import seek.SeekEvent;

/** Where the segment's seek map goes. */
public interface SegmentOutput {

    /**
     * MatroskaTest checks this receives the seek map only once.
     */
    void seekMap(SeekEvent seekMap);
}

package com.melnerex.radiomusicbox.events;

// class describing buffer state

public enum BufferState {
    BUFFERING,  // still buffering
    DONE // done buffering
}

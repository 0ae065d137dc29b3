package com.drametix.dmservice;

import android.os.Bundle;

interface INfcCtrlAidl {
    Bundle setNfcAdapter(boolean enabled);
}

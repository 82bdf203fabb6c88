// Stand-in for the SDK kit's openlog interface, which no registry serves; only its type is used here.
package com.taptap.sdk.kit.internal.openlog

interface ITapOpenlog

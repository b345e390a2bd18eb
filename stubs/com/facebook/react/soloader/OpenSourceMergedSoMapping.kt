// Stand-in for React Native: the mapping of React Native's merged native libraries for SoLoader.
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

object OpenSourceMergedSoMapping : ExternalSoMapping

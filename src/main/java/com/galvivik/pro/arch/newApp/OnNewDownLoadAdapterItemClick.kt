/*
 * Empty marker interface that declares no methods for implementers.
 */
package com.galvivik.pro.arch.newApp

interface OnNewDownLoadAdapterItemClick

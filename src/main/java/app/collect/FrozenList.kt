package app.collect

import com.google.common.collect.ImmutableList

typealias FrozenList = ImmutableList<Any>
typealias FrozenListBuilder = ImmutableList.Builder<Any>

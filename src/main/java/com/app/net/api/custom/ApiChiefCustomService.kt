package com.app.net.api.custom

/** Makes no call that the chart uses. */
interface ApiChiefCustomService

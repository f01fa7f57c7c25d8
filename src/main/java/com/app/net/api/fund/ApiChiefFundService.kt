package com.app.net.api.fund

/** Makes no call that the chart uses. */
interface ApiChiefFundService

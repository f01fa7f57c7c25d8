package com.app.net.api.sso.services

/** Makes no call that the chart uses. */
interface ApiSSOService

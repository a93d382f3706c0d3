// Stand-in for vivo's UnvarnishedMessage: a pass-through message, opaque to this app.
package com.vivo.push.model

class UnvarnishedMessage

package im.qchat.app.data.devices

/** Devices a fresh [FakeDevicesRepository] starts with: this phone (the key holder) and a tablet. */
object SampleDevices {
    val list: List<DeviceItem> = listOf(
        DeviceItem(1, "android", "Pixel", holdsAccountKey = true, thisDevice = true),
        DeviceItem(2, "android", "Tablet", holdsAccountKey = false),
    )
}

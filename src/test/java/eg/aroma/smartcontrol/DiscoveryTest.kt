package eg.aroma.smartcontrol

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DiscoveryTest {
    @Test
    fun gwFragmentsJoinAgain() {
        val payload = ByteArray(40) { it.toByte() }
        val fragments = GwFragmenter.fragment(payload, 7)!!
        assertEquals(listOf(20, 20, 6), fragments.map { it.size })
        val assembler = GwFragmentAssembler()
        assertNull(assembler.accept(fragments[0]))
        assertNull(assembler.accept(fragments[1]))
        assertArrayEquals(payload, assembler.accept(fragments[2]))

        // An exact multiple of 18 ends with a fragment that has no body.
        val exact = GwFragmenter.fragment(ByteArray(36) { 1 }, 8)!!
        assertArrayEquals(byteArrayOf(8, 3), exact.last())
        assertArrayEquals(ByteArray(36) { 1 }, exact.map(assembler::accept).last())

        assertNull(assembler.accept(fragments[0]))
        assertNull(assembler.accept(fragments[2]))
        assertNull(assembler.accept(fragments[1]))
        assertNull(GwFragmenter.fragment(payload, 255))
        assertNull(GwFragmenter.fragment(byteArrayOf(), 1))
    }

    @Test
    fun discoveryRules() {
        assertTrue(DiscoveryRules.selectableFamilyName(" sa_a320_12 ") && DiscoveryRules.selectableFamilyName("AE109-V3"))
        assertFalse(DiscoveryRules.selectableFamilyName("SA_A320"))
        assertTrue(DiscoveryRules.selectableAdvertisement(setOf(1, 0xF001)))
        assertFalse(DiscoveryRules.selectableAdvertisement(setOf(1)))
        assertTrue(DiscoveryRules.shouldProbe("x", emptyList(), setOf(0x460C)))
        assertTrue(DiscoveryRules.shouldProbe("BLE device", emptyList()))
        assertTrue(DiscoveryRules.shouldProbe("Best Core BLE", emptyList()))
        assertTrue(DiscoveryRules.shouldProbe("x", listOf("0000AE30-0000-1000-8000-00805F9B34FB")))
        assertFalse(DiscoveryRules.shouldProbe("Headphones", listOf("0000180f-0000-1000-8000-00805f9b34fb")))
        assertEquals("DD:EE:FF", DiscoveryRules.shortId("AA:BB:CC:DD:EE:FF"))
        val sorted = DiscoveryRules.sorted(listOf(
            DiscoveryRules.Candidate("aa:00", -40, false), DiscoveryRules.Candidate("BB:00", -80, true),
            DiscoveryRules.Candidate("CC:00", -60, true), DiscoveryRules.Candidate("AA:00", -30, true),
            DiscoveryRules.Candidate("DD:00", -60, true),
        ))
        assertEquals(listOf("CC:00", "DD:00", "BB:00", "aa:00"), sorted.map { it.address })
    }

    @Test
    fun deviceBranding() {
        assertEquals("AROMA EG Diffuser", DeviceBranding.customerName("anything", BleFamily.BEST_CORE))
        assertEquals("AROMA EG Diffuser", DeviceBranding.customerName(" best core ble "))
        assertEquals("Home 2.1", DeviceBranding.customerName("sa_a320_77"))
        assertEquals("Home 2.0", DeviceBranding.customerName("AE109-B3"))
        assertEquals("AROMA EG Diffuser", DeviceBranding.customerName("  "))
        assertEquals(" Lamp ", DeviceBranding.customerName(" Lamp ", BleFamily.AK))
    }

    @Test
    fun advertisementHintAndHeartbeat() {
        assertEquals(BleFamily.GW, AdvertisementEvidence("x", setOf(0x460C)).hint)
        assertEquals(BleFamily.GW, AdvertisementEvidence("BOMIDI_AD02", setOf(0xF001)).hint)
        assertEquals(BleFamily.AK, AdvertisementEvidence("bomidi_ad02", emptySet()).hint)
        assertEquals(BleFamily.AMBIGUOUS, AdvertisementEvidence("x", setOf(0x5943, 0xF001)).hint)
        assertEquals(BleFamily.UNKNOWN, AdvertisementEvidence("x", setOf(1)).hint)
        assertTrue(AdvertisementEvidence("x", setOf(0x5943), mapOf(0x5943 to byteArrayOf(2, 9))).akHeartbeatRequired)
        assertFalse(AdvertisementEvidence("x", setOf(0x5943), mapOf(0x5943 to byteArrayOf(1))).akHeartbeatRequired)
        assertFalse(AdvertisementEvidence("x", setOf(0x5943), mapOf(0x5943 to byteArrayOf())).akHeartbeatRequired)
        assertFalse(AdvertisementEvidence("x", setOf(0x5943)).akHeartbeatRequired)
    }

    @Test
    fun familyRouterSelects() {
        val bestCore = listOf(
            GattEndpoint(FamilyRouter.FFF0, FamilyRouter.FFF1, false, false, true),
            GattEndpoint(FamilyRouter.FFF0.uppercase(), FamilyRouter.FFF2, false, true, false),
        )
        val ak = listOf(GattEndpoint(FamilyRouter.FFF0, FamilyRouter.FFF6, false, true, true))
        val gw = listOf(
            GattEndpoint(FamilyRouter.EE01, FamilyRouter.EE02, false, false, true),
            GattEndpoint(FamilyRouter.EE01, FamilyRouter.EE03, false, true, false, writeRequest = false),
        )
        val none = AdvertisementEvidence("x", emptySet())
        assertEquals(FamilySelection(BleFamily.BEST_CORE, "Validated BEST_CORE characteristic pair"), FamilyRouter.select(none, bestCore))
        assertEquals(BleFamily.AK, FamilyRouter.select(AdvertisementEvidence("BOMIDI_AD02", emptySet()), ak).family)
        assertEquals(BleFamily.GW, FamilyRouter.select(AdvertisementEvidence("x", setOf(0x460C)), gw).family)
        // FFF2 without write requests is no Best Core control pair.
        assertEquals(BleFamily.UNKNOWN, FamilyRouter.select(none, listOf(bestCore[0], bestCore[1].copy(writeRequest = false))).family)
        assertFalse(FamilyRouter.select(none, emptyList()).valid)
        assertEquals(FamilySelection(BleFamily.AMBIGUOUS, "Conflicting GATT families"), FamilyRouter.select(none, bestCore + gw))
        assertEquals(
            FamilySelection(BleFamily.AMBIGUOUS, "Advertisement and GATT classification conflict"),
            FamilyRouter.select(AdvertisementEvidence("x", setOf(0x5943)), gw),
        )
    }

    @Test
    fun scanUpdateGate() {
        val gate = ScanUpdateGate()
        assertTrue(gate.shouldDisplay("A", "n", -50, 0))
        assertFalse(gate.shouldDisplay("A", "n", -70, 500))
        assertFalse(gate.shouldDisplay("A", "n", -55, 2_000))
        assertTrue(gate.shouldDisplay("A", "n", -58, 2_000))
        assertTrue(gate.shouldDisplay("A", "m", -58, 2_001))
        assertTrue(gate.firstCandidate("A") && !gate.firstCandidate("A"))
        assertTrue(gate.firstProbe("A") && !gate.firstProbe("A"))
        assertTrue(gate.firstAkEvidence("A") && !gate.firstAkEvidence("A"))
        assertTrue(gate.heartbeatChanged("A", 2))
        assertFalse(gate.heartbeatChanged("A", 2))
        assertTrue(gate.heartbeatChanged("A", 1))
        gate.reset()
        assertTrue(gate.firstCandidate("A") && gate.shouldDisplay("A", "m", -58, 2_002))
    }
}

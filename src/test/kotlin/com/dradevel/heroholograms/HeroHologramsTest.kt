/*
 * Runs the HeroHolograms plug-in end to end through StandInServer and checks three views of each
 * hologram: the player's replies, the world's entity listing, and the saved holograms.yml. Each
 * test gets a fresh server in a temporary folder. The server's out callback appends to one shared
 * output list, and run clears that list before each batch, so every helper returns only the lines
 * its own commands produced. start must run before any helper, because server is only set there.
 * stop sends "stop", which disables the plug-in after each test.
 */
package com.dradevel.heroholograms

import org.bukkit.configuration.file.YamlConfiguration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInServer
import java.io.File

/** Drives the plug-in through the stand-in server: console lines in, what the player gets out. */
class HeroHologramsTest {
    /**
     * JUnit fills this with a new empty folder for each test, so holograms.yml and any
     * DecentHolograms files from one test never reach the next.
     */
    @TempDir
    lateinit var dir: File
    /**
     * Collects every player message and log line that the server passes to its out callback, in
     * arrival order.
     */
    private val output = mutableListOf<String>()
    private lateinit var server: StandInServer
    /**
     * This is a getter rather than an initialised val, because dir is only set after construction.
     * The path is inside the data folder that StandInServer.enable gives the plug-in.
     */
    private val file get() = File(dir, "plugins/HeroHolograms/holograms.yml")

    @BeforeEach
    fun start() {
        // Creating the server sets Bukkit.server, so each test's server replaces the previous one
        // for all static Bukkit calls.
        server = StandInServer(dir) { output += it }
        server.enable()
    }

    @AfterEach
    fun stop() {
        // Disabling runs the plug-in's onDisable and drops its tasks, handlers and commands. The
        // false that run returns is ignored here.
        server.run("stop")
    }

    private fun run(vararg lines: String): List<String> {
        // The list is cleared first so the result holds only this batch's lines. The copy taken at
        // the end stays intact when a later call clears the list again.
        output.clear()
        lines.forEach { server.run(it) }
        return output.toList()
    }

    /** The player's replies to one /holo command, without the server's log line. */
    private fun holo(args: String) = run("/holo $args").drop(1)

    /**
     * Each line holds the entity's 1-based index in the world's list, its class name, world and x
     * y z, then the fields StandInServer.describe adds for its type.
     */
    private fun entities() = run("entities")

    /**
     * The file is reloaded on every call, so only what the plug-in has written to disk counts. A
     * missing path gives null.
     */
    private fun stored(id: String, key: String) = YamlConfiguration.loadConfiguration(file).get("holograms.$id.$key")

    /**
     * This reads the text of the first listed entity, so it expects the TextDisplay to be spawned
     * first. describe writes real newlines as \n, which makes the result comparable with the
     * stored text.
     */
    private fun shown() = Regex("text=\"(.*)\"").find(entities().first())!!.groupValues[1]

    /**
     * single fails on zero or several ItemDisplays, so callers also check that a new item replaces
     * the old one.
     */
    private fun item() = entities().single { "ItemDisplay" in it }

    @Test
    fun `enable spawns the holograms of loaded worlds, disable removes them`() {
        // The plug-in is disabled before the file is written, so the next enable loads this
        // content.
        server.disable()
        file.writeText(
            """
            holograms:
              here:
                location: world,1.0,70.0,2.0,0.0,0.0
                text: Here
                scale: 2.0
                item: {'==': org.bukkit.inventory.ItemStack, type: APPLE}
              gone:
                location: nether,0.0,0.0,0.0,0.0,0.0
                text: Gone
            """.trimIndent()
        )
        server.enable()
        val spawned = entities()
        // All three entities belong to 'here'. 'gone' spawns none, because getWorld("nether")
        // gives null.
        assertEquals(3, spawned.size)
        assertTrue(spawned[0].startsWith("1 TextDisplay world 1.0 70.0 2.0 text=\"Here\"") && "scale=(2.00,2.00,2.00)" in spawned[0])
        assertTrue("item=APPLE" in spawned[1])
        // 'gone' is still known by its id although nothing was spawned for it. Creating it again
        // is refused, and its entry in the file stays as loaded.
        assertEquals(listOf("A hologram with the ID 'gone' already exists!"), holo("create gone New"))
        assertEquals("nether,0.0,0.0,0.0,0.0,0.0", stored("gone", "location"))
        server.disable()
        assertEquals(emptyList<String>(), entities())
        server.enable()
        // Re-enabling spawns the same entities in the same order and at the same positions.
        assertEquals(spawned, entities())
    }

    @Test
    fun `create places the hologram one block above the player`() {
        assertEquals(listOf("Hologram 'test' created!"), holo("create test <gold>Hello there"))
        // The player stands at y 64, so the display and the hitbox sit at 65. The <gold> tag is
        // gone from the shown text but kept in the file.
        assertEquals(
            listOf(
                "1 TextDisplay world 0.0 65.0 0.0 text=\"Hello there\" translation=(0.00,0.00,0.00) scale=(1.00,1.00,1.00) rightRotation=(0.00,0.00,0.00,1.00)",
                "2 Interaction world 0.0 65.0 0.0 width=2.5 height=1.5"
            ),
            entities()
        )
        assertEquals("world,0.0,65.0,0.0,0.0,0.0", stored("test", "location"))
        assertEquals("<gold>Hello there", stored("test", "text"))
    }

    @Test
    fun `delete removes entities and entry`() {
        holo("create test Hi")
        assertEquals(listOf("Hologram 'test' deleted!"), holo("delete test"))
        assertEquals(emptyList<String>(), entities())
        assertEquals(null, YamlConfiguration.loadConfiguration(file).get("holograms.test"))
    }

    @Test
    fun `movehere moves file and entities to the player`() {
        holo("create test Hi")
        // Moving the player to y 70 puts the hologram at 71, again one block up.
        run("goto 10 70 -5")
        assertEquals(listOf("Hologram 'test' moved to your location!"), holo("movehere test"))
        assertEquals("world,10.0,71.0,-5.0,0.0,0.0", stored("test", "location"))
        val spawned = entities()
        assertEquals(2, spawned.size)
        assertTrue(spawned.all { "world 10.0 71.0 -5.0" in it })
    }

    @Test
    fun `a click on the hitbox runs the stored command as the player`() {
        holo("create test Hi")
        // Before setclick, a click on entity 2, the hitbox, does nothing.
        assertEquals(emptyList<String>(), run("click 2"))
        assertEquals(listOf("Hologram 'test' will now run: /holo list"), holo("setclick test /holo list"))
        // The command is saved without its leading slash.
        assertEquals("holo list", stored("test", "action"))
        // Entity 1 is the TextDisplay, and clicking it does nothing.
        assertEquals(emptyList<String>(), run("click 1"))
        // The click makes the player run the command, which logs the command and then prints the
        // hologram list.
        assertEquals(listOf("Steve issued server command: /holo list", "--- Active Holograms ---", "test"), run("click 2"))
    }

    /** Creates hologram t with [text], runs the line edit and checks its reply, the file and the display. */
    private fun edit(text: String, command: String, reply: String, result: String) {
        // The Kotlin "\\n" sends a literal backslash-n. The file keeps it as the line separator,
        // while the display holds real newlines.
        holo("create t $text")
        assertEquals(listOf(reply), holo(command))
        assertEquals(result, stored("t", "text"))
        assertEquals(result, shown())
    }

    /**
     * The new line is every word after the id, so "two words" stays whole.
     */
    @Test
    fun `addline appends a line`() = edit("one", "addline t two words", "Line added to 't'!", "one\\ntwo words")

    @Test
    fun `setline replaces a line`() = edit("one\\ntwo", "setline t 2 2", "Line 2 updated!", "one\\n2")

    @Test
    fun `removeline drops a line`() = edit("one\\ntwo\\nthree", "removeline t 2", "Line 2 removed!", "one\\nthree")

    @Test
    fun `swaplines exchanges two lines`() = edit("one\\ntwo\\nthree", "swaplines t 1 3", "Lines 1 and 3 swapped!", "three\\ntwo\\none")

    @Test
    fun `setscale scales display and hitbox`() {
        holo("create t Hi")
        assertEquals(listOf("Hologram 't' scaled to 2.0!"), holo("setscale t 2"))
        assertEquals(2.0, stored("t", "scale"))
        val spawned = entities()
        assertTrue("scale=(2.00,2.00,2.00)" in spawned[0])
        // The hitbox scales with the hologram: 2.5 by 1.5 at scale 1 becomes 5.0 by 3.0 at scale
        // 2.
        assertTrue(spawned[1].endsWith("width=5.0 height=3.0"))
    }

    @Test
    fun `list names every hologram`() {
        assertEquals(listOf("There are no holograms on this server."), holo("list"))
        holo("create a A")
        holo("create b B")
        // The ids follow the header on one line, separated by a comma and a space.
        assertEquals(listOf("--- Active Holograms ---", "a, b"), holo("list"))
    }

    @Test
    fun `tp takes the player to the hologram`() {
        holo("create t Hi")
        run("goto 5 5 5")
        assertEquals(listOf("Teleported to hologram 't'."), holo("tp t"))
        // The player lands on the hologram's own position, 0 65 0.
        assertEquals(listOf(0.0, 65.0, 0.0), server.player.location.run { listOf(x, y, z) })
    }

    @Test
    fun `setitem places the item above its line and spins it only when animated`() {
        holo("create t a\\nb\\nc")
        run("hold DIAMOND")
        assertEquals(listOf("Item added to line 1! Animated: false"), holo("setitem t hand"))
        run("tick 5")
        assertTrue("item=DIAMOND translation=(0.00,1.40,0.00) scale=(1.00,1.00,1.00) rightRotation=(0.00,0.00,0.00,1.00)" in item())
        assertEquals(listOf("Item added to line 3! Animated: true"), holo("setitem t hand 3 true"))
        run("tick 5")
        assertTrue("translation=(0.00,0.80,0.00) scale=(1.00,1.00,1.00) rightRotation=(0.00,0.25,0.00,0.97)" in item())
        assertEquals(listOf("Item cleared from hologram 't'!"), holo("setitem t clear"))
        assertTrue(entities().none { "ItemDisplay" in it })
    }

    /**
     * Writes a DecentHolograms file into the folder the import reads, creating the folders first.
     */
    private fun dhFile(name: String, text: String) =
        File(dir, "plugins/DecentHolograms/holograms").apply { mkdirs() }.resolve(name).writeText(text.trimIndent())

    @Test
    fun `dh convert imports the first page and translates colours`() {
        // Only the first page's lines are kept. &a and &L become <green> and <bold>, &#FF0000
        // becomes <#FF0000>, and the ANIM tags are dropped while their text stays.
        dhFile(
            "Shop.yml",
            """
            location: world:10.5:64:-3
            pages:
            - lines:
              - content: '&aHi &Lthere'
              - content: '&#FF0000Red<#ANIM:wave>!</#ANIM>'
            - lines:
              - content: second page
            """
        )
        dhFile("bank.yml", "location: world:1:2:3\npages:\n- lines:\n  - content: Bank")
        assertEquals(listOf("Success! Converted 2 holograms and translated all legacy colors to MiniMessage."), holo("dh convert"))
        // The id is the file name without .yml, in lower case, so Shop.yml becomes 'shop'.
        assertEquals("<green>Hi <bold>there\\n<#FF0000>Red!", stored("shop", "text"))
        // The colon-separated location becomes the plug-in's comma form, with yaw and pitch set to
        // 0.0.
        assertEquals("world,10.5,64.0,-3.0,0.0,0.0", stored("shop", "location"))
        assertEquals("Bank", stored("bank", "text"))
        // Running the import again over the same files converts none.
        assertEquals(listOf("Success! Converted 0 holograms and translated all legacy colors to MiniMessage."), holo("dh convert"))
    }

    @Test
    fun `unknown subcommands get help, players without op are refused, the console gets no reply`() {
        val help = holo("bogus")
        assertEquals("--- HeroHolograms Help ---", help.first())
        assertEquals("/holo setclick <id> <cmd>", help.last())
        // A known subcommand with the wrong number of arguments also gets the help.
        assertEquals(help, holo("delete a b"))
        run("deop")
        // Once the player is deop'd, the command is refused.
        assertEquals(listOf("No permission."), holo("create t Hi"))
        // From the console the command produces no output at all, and the next check shows it
        // stored nothing either.
        assertEquals(emptyList<String>(), run("holo create t Hi"))
        assertEquals(null, stored("t", "text"))
    }

    @Test
    fun `placeholders are filled in every 20 ticks`() {
        holo("create p Hi %player_name%")
        // Nineteen ticks leave the placeholder as it is. The twentieth tick fills in the player's
        // name, Steve.
        run("tick 19")
        assertEquals("Hi %player_name%", shown())
        run("tick")
        assertEquals("Hi Steve", shown())
    }

    @Test
    fun `ids are case-insensitive`() {
        holo("create Spawn Hi")
        // 'Spawn' is stored as 'spawn', so this create clashes with it, and the reply names the
        // lower-case id.
        assertEquals(listOf("A hologram with the ID 'spawn' already exists!"), holo("create spawn Again"))
        assertEquals(listOf("Line 1 updated!"), holo("setline SPAWN 1 Hello"))
        assertEquals("Hello", stored("spawn", "text"))
    }

    @Test
    fun `line numbers outside the text and malformed numbers are refused`() {
        holo("create t one\\ntwo")
        assertEquals(listOf("Hologram not found or line number is too high."), holo("setline t 0 x"))
        assertEquals(listOf("Hologram not found or line number is invalid."), holo("removeline t 3"))
        assertEquals(listOf("Hologram not found or a line number is invalid."), holo("swaplines t 1 3"))
        assertEquals(listOf("Please provide a valid line number."), holo("setline t one x"))
        assertEquals(listOf("Please provide a valid line number."), holo("removeline t one"))
        assertEquals(listOf("Please provide two valid line numbers."), holo("swaplines t 1 two"))
        assertEquals("one\\ntwo", stored("t", "text"))
        val refused = listOf("Please provide a valid number greater than 0 (e.g. 1.5).")
        assertEquals(refused, holo("setscale t big"))
        // Zero and negative scales are refused like non-numbers, and no scale is saved.
        assertEquals(refused, holo("setscale t 0"))
        assertEquals(refused, holo("setscale t -1"))
        assertEquals(null, stored("t", "scale"))
        // The player's hand is empty (AIR) here, so 'hand' is refused.
        assertEquals(listOf("You must be holding an item to use 'hand'!"), holo("setitem t hand"))
    }

    @Test
    fun `edits of an unknown id say it is not found`() {
        val missing = listOf("Could not find a hologram with the ID 'x'.")
        // delete, movehere, setclick and tp name the missing id in their reply. addline, setscale
        // and setitem reply more briefly.
        for (args in listOf("delete x", "movehere x", "setclick x list", "tp x")) assertEquals(missing, holo(args))
        for (args in listOf("addline x a", "setscale x 2", "setitem x clear")) assertEquals(listOf("Hologram not found."), holo(args))
        assertEquals(listOf("Hologram not found or line number is too high."), holo("setline x 1 a"))
        // None of the refused commands wrote an entry for x.
        assertEquals(false, file.readText().contains("x"))
    }

    @Test
    fun `dh convert reports a missing folder and skips unusable files`() {
        assertEquals(listOf("Could not find the DecentHolograms folder! Is DH installed?"), holo("dh convert"))
        dhFile("nether.yml", "location: nether:1:2:3\npages:\n- lines:\n  - content: Lost")
        dhFile("empty.yml", "location: world:1:2:3\npages: []")
        dhFile("good.yml", "location: world:1:2:3\npages:\n- lines:\n  - content: Good")
        // The file in the unknown world 'nether' and the one with no pages are skipped, so only
        // good.yml counts.
        assertEquals(listOf("Success! Converted 1 holograms and translated all legacy colors to MiniMessage."), holo("dh convert"))
        assertEquals(listOf("--- Active Holograms ---", "good"), holo("list"))
    }
}

package net.prisalin.ezregistergui

import java.util.LinkedList
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import net.fabricmc.api.ModInitializer
import net.minecraft.class_10799
import net.minecraft.class_310
import net.minecraft.class_332

object EZRegisterGUI: ModInitializer {

    private class CommandDeck {

        val commands = LinkedHashMap<String, LinkedList<String>>()

        var enabled = false
        var selectedCommand = ""

        var posX = 50
        var posY = 10
        var width = 50
        var height = 50
        var spacing = 16

        private var borderCol = 0xFF282828.toInt()
        private var buttonBgCol = 0xFF838383.toInt()
        private var buttonBorderCol = 0xFF9B9B9B.toInt()
        private var buttonBorderHoverCol = 0xFFE7E7E7.toInt()
        private var buttonSelectASD = 0xFFAAAAAA.toInt()
        private var textCol = 0xFFFFFFFF.toInt()
        private var badX = 0
        private var badY = 0
        private var stick = true

        private var primedCommand = ""

        fun register(commandName: String, command: String) {
            // Re-registering a name replaces its whole list. The width only grows here.
            commands[commandName] = LinkedList()
            commands[commandName]?.add(command)

            val w = MC.field_1772.method_1727(commandName)
            if (w > width - 4) width = w + 10
        }

        fun append(commandName: String, command: String) {
            if (!commands.containsKey(commandName)) {
                register(commandName, command)
                return
            }

            commands[commandName]?.add(command)
        }

        fun contains(commandName: String): Boolean {
            return commands.containsKey(commandName)
        }

        fun unregister(commandName: String) {
            commands.remove(commandName)
            if (selectedCommand == commandName) selectedCommand = ""
            primedCommand = ""
            // Starts from 40 and takes a name's width only when it beats width-4, then adds 10.
            // With no names wider than 36 the result is 50. The pending press is dropped even for
            // another name.
            width = 40

            for ((cmdName, cmd) in commands) {
                val w = MC.field_1772.method_1727(cmdName)
                if (w > width - 4) width = w
            }

            width += 10
        }

        fun clear() {
            commands.clear()
            width = 50
        }

        fun resetPos() {
            stick = true
            posY = 10
        }

        fun draw(context: class_332, mx: Int, my: Int) {

            // While docked, the deck sits 10 px from the right edge of the scaled window, so
            // resetPos needs to set only posY.
            if (stick) posX = (context.method_51421() * guiScaleInv).toInt() - 10 - width
            // Uses 16 per row, not spacing.
            height = 2 + (commands.size * 16)
            // Opacity 0.4 gives alpha 102, a black fill of 0x66000000.
            val alpha = (guiBackgroundOpacity * 255).toInt()
            val layer = class_10799.field_56879

            // Draw a border and a semi-transparent background.
            context.method_48196(layer, posX, posY, posX + width, posY + height, alpha shl 24)
            context.method_48196(layer, posX, posY, posX + width, posY + 1, borderCol)
            context.method_48196(layer, posX, posY + height - 1, posX + width, posY + height, borderCol)
            context.method_48196(layer, posX, posY + 1, posX + 1, posY + height - 1, borderCol)
            context.method_48196(layer, posX + width - 1, posY + 1, posX + width, posY + height - 1, borderCol)

            var y = posY
            for ((cmdName, cmd) in commands) {
                // Uses the same strict bounds as the click handlers, with 1 px margins. Hover is
                // off while the open screen pauses the game, and with no screen open the game
                // counts as not paused.
                val isHover = !isGamePaused.invoke() && mx > posX + 1 && mx < posX + width - 1 && my > y + 1 && my < y + spacing - 2
                val col = if (isHover) buttonBorderHoverCol else buttonBorderCol
                val bgCol = if (cmdName == selectedCommand) buttonSelectASD else buttonBgCol

                //deck button
                context.method_48196(layer, posX + 2, y + 2, posX + width - 2, y + spacing, bgCol)

                //top
                context.method_48196(layer, posX + 2, y + 2, posX + 2 + width - 4, y + 2 + 1, col)
                //bottom
                context.method_48196(layer, posX + 2, y + 2 + spacing - 2 - 1, posX + 2 + width - 4, y + 2 + spacing - 2, col)
                //left
                context.method_48196(layer, posX + 2, y + 2 + 1, posX + 2 + 1, y + 2 + spacing - 2 - 1, col)
                //right
                context.method_48196(layer, posX + 2 + width - 4 - 1, y + 2 + 1, posX + 2 + width - 4, y + 2 + spacing - 2 - 1, col)

                // With spacing 16 and a font height of 9, the text sits 3 px down.
                val yd = (spacing - MC.field_1772.field_2000) shr 1
                val d = (width - MC.field_1772.method_1727(cmdName)) shr 1
                context.method_51433(MC.field_1772, cmdName, posX + d, y + yd + 2, textCol, true)

                y += spacing

            }

        }

        fun handleDrag(mx: Double, my: Double, dx: Double, dy: Double) {

            val dxInt = dx.toInt()
            val dyInt = dy.toInt()

            // Carry the fractional part of the movement over to later drags.
            errAccX += (dx - dxInt)
            errAccY += (dy - dyInt)

            val errCorrectionX = errAccX.toInt()
            val errCorrectionY = errAccY.toInt()

            errAccX -= errCorrectionX
            errAccY -= errCorrectionY

            posX += dxInt + errCorrectionX
            posY += dyInt + errCorrectionY

            dragStartX = mx
            dragStartY = my

            // A drag counts only once the cursor has left the press point from onStartClick. Until
            // then the deck stays docked.
            val dif = (abs(badX - mx.toInt()) + abs(badY - my.toInt()))
            if (dif > 0) {
                performedDrag = true
                stick = false
            }

        }

        fun handleSelect(mx: Int, my: Int): Unit {

            if (!enabled) return

            var y = posY
            for ((cmdName, cmd) in commands) {
                if (mx > posX + 1 && mx < posX + width - 1 && my > y + 1 && my < y + spacing - 2) {
                    // Clicking the selected button again deselects it.
                    if (selectedCommand == cmdName) selectedCommand = "" else selectedCommand = cmdName
                    return
                }
                y += spacing
            }

        }

        fun onStartClick(mx: Int, my: Int) {

            if (!enabled) return

            badX = mx
            badY = my

            var y = posY
            for ((cmdName, cmd) in commands) {
                if (mx > posX + 1 && mx < posX + width - 1 && my > y + 1 && my < y + spacing - 2) {
                    primedCommand = cmdName
                    return
                }
                y += spacing
            }

        }

        /**
         * Runs the command only when the release lands on the same button that was pressed.
         */
        fun onStopClick(mx: Int, my: Int) {

            if (primedCommand.isEmpty()) return

            var y = posY
            for ((cmdName, cmd) in commands) {
                if (cmdName == primedCommand && mx > posX + 1 && mx < posX + width - 1 && my > y + 1 && my < y + spacing - 2) {
                    executePrimed()
                    primedCommand = ""
                }
                y += spacing
            }

        }

        private fun executePrimed() {
            // Commands are queued in order and not run here.
            commands[primedCommand]?.forEach { cmd -> safeExecutionCommandsQueue.addLast(cmd) }
        }

        fun execute(commandName: String) {
            commands[commandName]?.forEach { cmd -> safeExecutionCommandsQueue.addLast(cmd) }
        }

    }

    enum class DisplayMode {
        BINARY,
        TERNARY,
        QUATERNARY,
        QUINARY,
        SENARY,
        SEPTENARY,
        OCTAL,
        NONARY,
        DECIMAL,
        UNDECIMAL,
        DUODECIMAL,
        TRIDECIMAL,
        TETRADECIMAL,
        PENTADECIMAL,
        HEXADECIMAL,
        SIGNED_DECIMAL
    }

    private val MC = class_310.method_1551()
    private var guiScaleInv = 1.0f


    private val isGamePaused: () -> Boolean = { MC.field_1755?.method_25421() ?: false }
    private var guiBackgroundOpacity = 0.4f

    private var dragStartX = 0.0
    private var dragStartY = 0.0

    private var errAccX = 0.0
    private var errAccY = 0.0

    private var performedDrag = false

    private var isaTree = IsaNode(0, 0, ' ')

    private var isaArgumentSeparator = ""
    private var isaRegisterDecorator = ""
    private var isaImmediateDecorator = ""

    /**
     * Line 1 is "a:b" for the root, line 2 is "separator:immediate:register", and later lines add
     * nodes. A parent line replaces the remaining count, so once its children are read the next
     * line attaches to the root again.
     */
    private fun parseIsaTreeLine(currentLine: Ref.IntRef, remainingChildrenCount: Ref.IntRef, lastNode: Ref.ObjectRef<IsaNode>, line: String) {
        currentLine.element++

        if (remainingChildrenCount.element > 0) {
            remainingChildrenCount.element--
        } else
            lastNode.element = isaTree

        val s = line.trim().split(":")

        if (currentLine.element == 1) { //initial tree layout

            if (s.size == 2) { //2 integers
                isaTree = IsaNode(s[0].toInt(), s[1].toInt(), ' ')
                lastNode.element = isaTree
                return
            } else sendChatMessage("§cInvalid initial layout description")

            // Reached only after the chat message. Bad integers throw NumberFormatException from
            // toInt instead.
            throw Exception()
        }

        if (currentLine.element == 2) { //decorators

            if (s.size == 3) { //3 strings
                isaArgumentSeparator = s[0]
                isaImmediateDecorator = s[1]
                isaRegisterDecorator = s[2]
                return
            } else sendChatMessage("§cInvalid decorator description")

            throw Exception()
        }

        if (s.size == 2) { //2 elements: constant matcher without arguments
            val n = IsaNode(0, 0, '-', s[1])
            lastNode.element.children.addLast(n)
            return
        }

        if (s[1] == "") { //parent node: children count and bit range
            val n = IsaNode(s[3].toInt(), s[4].toInt(), ' ')
            remainingChildrenCount.element = s[2].toInt()
            lastNode.element.children.addLast(n)
            lastNode.element = n

            return
        }

        val n = IsaNode(0, 0, '?', s[1]) //an instruction type identifier with arguments
        var os = 3 //offset for s[i]
        // Each character of s[2] takes the next two integers, so "x:add:rr:0:3:4:7" gives children
        // (r,0,3) and (r,4,7). Too few fields throw IndexOutOfBoundsException.
        s[2].forEach { c ->
            val n2 = IsaNode(s[os++].toInt(), s[os++].toInt(), c)
            n.children.addLast(n2)
        }
        lastNode.element.children.addLast(n)
    }

    private val defaultWorldAutoload = LinkedHashMap<String, String>()


    private fun Map.Entry<String, RegisterEntry>.matchesGroupAndAppended(name: String): Boolean {
        val reg = this.value
        // Bit 0x1000 of radix marks an entry as appended.
        val appended = (reg.radix.toInt() and 0x1000) > 0
        return appended and (reg.group == name)
    }

    private fun readDefaultWorldAutoloadLine(index: Ref.IntRef, currentWorld: Ref.ObjectRef<String>, line: String) {

        // Blank lines are skipped before counting, so name and entry lines stay paired. A trailing
        // name with no entry line is kept only as currentWorld.
        if (line.isBlank()) return
        index.element++

        //odd lines name a world, the next line holds its autoload entry
        if (index.element and 1 == 1)
            currentWorld.element = line
        else
            defaultWorldAutoload[currentWorld.element] = line
    }

}

/*
 * Arabic, French and English stop words for the offline summariser. Tokens reach isStop already
 * passed through OfflineSummarizer.normalize, so every entry is written in that form: lowercase,
 * alef forms as ا, ة as ه, ى as ي, the article stripped from words over four letters, and a final
 * s dropped from words over four letters ("elles" is kept as "elle", "إلى" as "الي").
 */
package com.brararix.solvboard.ai

object Stopwords {

    private val words: Set<String> = """
        an the and or but if then than so of to in on at by for from with without about into
        onto over under as is are was were be been being am do does did done have has had having
        it its this that these those there here he she they them their his her him we us our
        you your my me not no nor can could will would shall should may might all any some each
        every more most other such only own same very too also just which who whom whose what when
        where why how while because before after above below again further once both few out up
        down off through during until between against yourself himself herself itself themselve
        ourselve

        le la les un une des du de et ou mais donc ni car que qui quoi dont où ce cet cette ces ça
        il elle ils nous vous je tu te se lui leur mon ma mes ton ta tes son sa ses notre votre
        nos vos au aux en dans par pour sur sous avec sans entre vers chez est sont être été était
        étaient avoir avait ont ai fait faire comme aussi plus moin très tout tous toute ne pas
        si bien encore déjà alor ainsi aprè avant puis quand comment pourquoi peut même

        من في علي الي عن مع ما لا لم لن قد لقد ثم او ان اي اذا اذ لان لكن بل كل بعض غير بين حتي
        عند منذ حيث كيف متي ماذا لماذا اين هل هو هي هم هن هما نحن انا انت انتم هذا هذه هذان ذلك
        تلك هؤلاء هناك هنا الذي التي ذين كان كانت يكون تكون ليس ليست ايضا فقط جدا قبل بعد عليه
        عليها عليهم فيه فيها منه منها له لها لهم به بها انه انها وهو وهي يا سوف مثل نحو خلال ضمن
        عبر اما لو الان اكثر كما
    """.trim().split(Regex("\\s+")).toHashSet()

    fun isStop(token: String): Boolean = token in words
}

/*
 * Holds ten closed petal outlines as flat coordinate arrays, together with the bounds of the space
 * they are drawn in. A caller can normalize any point against those bounds to place the shapes in
 * a view of another size.
 */
package eg.aroma.smartcontrol

object LotusPaths {
    /**
     * With SOURCE_WIDTH this gives a right edge of 1234, enclosing every x value from 29 to 1225.
     */
    const val SOURCE_LEFT = 20f
    /**
     * With SOURCE_HEIGHT this gives a bottom edge of 1050, enclosing every y value from 321 to
     * 1033.
     */
    const val SOURCE_TOP = 300f
    const val SOURCE_WIDTH = 1214f
    const val SOURCE_HEIGHT = 750f
    /**
     * Each array alternates x and y, so its size is twice its point count; the first array has 52
     * floats, which makes 26 points. Normalized, its first point at x 613 sits at (613-20)/1214,
     * about 0.49 of the width, and its y of 805 sits at (805-300)/750, about 0.67 of the height.
     */
    val petals = arrayOf(
        floatArrayOf(613f, 805f, 648f, 804f, 677f, 797f, 706f, 782f, 727f, 763f, 748f, 734f, 762f, 704f, 773f, 660f, 776f, 623f, 774f, 585f, 768f, 554f, 746f, 501f, 715f, 457f, 641f, 386f, 627f, 366f, 606f, 394f, 541f, 455f, 509f, 499f, 485f, 553f, 476f, 609f, 478f, 656f, 484f, 687f, 494f, 715f, 516f, 753f, 550f, 785f, 581f, 799f),
        floatArrayOf(541f, 807f, 523f, 794f, 499f, 768f, 479f, 734f, 466f, 698f, 459f, 666f, 455f, 622f, 457f, 572f, 465f, 524f, 429f, 483f, 371f, 435f, 317f, 403f, 241f, 373f, 250f, 418f, 250f, 455f, 242f, 544f, 244f, 589f, 249f, 618f, 259f, 650f, 285f, 697f, 307f, 724f, 337f, 751f, 357f, 765f, 394f, 784f, 423f, 795f, 460f, 804f, 493f, 808f),
        floatArrayOf(712f, 806f, 740f, 807f, 786f, 803f, 852f, 785f, 887f, 768f, 928f, 739f, 965f, 699f, 992f, 650f, 1007f, 594f, 1009f, 524f, 1003f, 433f, 1011f, 374f, 936f, 403f, 887f, 431f, 828f, 478f, 787f, 524f, 796f, 586f, 796f, 633f, 785f, 696f, 771f, 735f, 755f, 763f, 740f, 782f),
        floatArrayOf(634f, 829f, 604f, 830f, 575f, 835f, 549f, 845f, 536f, 854f, 523f, 869f, 513f, 895f, 514f, 927f, 522f, 946f, 541f, 968f, 603f, 1006f, 620f, 1022f, 627f, 1033f, 634f, 1020f, 644f, 1010f, 702f, 974f, 726f, 951f, 739f, 922f, 738f, 888f, 726f, 864f, 711f, 850f, 688f, 838f),
        floatArrayOf(259f, 687f, 243f, 655f, 229f, 600f, 226f, 531f, 233f, 450f, 230f, 431f, 223f, 416f, 190f, 381f, 166f, 364f, 130f, 345f, 81f, 328f, 29f, 321f, 57f, 354f, 77f, 392f, 104f, 508f, 115f, 539f, 136f, 580f, 166f, 622f, 195f, 652f, 228f, 676f),
        floatArrayOf(993f, 687f, 1024f, 675f, 1044f, 661f, 1077f, 630f, 1107f, 592f, 1134f, 543f, 1145f, 515f, 1167f, 420f, 1176f, 393f, 1197f, 356f, 1225f, 323f, 1176f, 329f, 1113f, 350f, 1062f, 381f, 1032f, 412f, 1021f, 443f, 1028f, 545f, 1025f, 592f, 1010f, 653f),
        floatArrayOf(311f, 767f, 310f, 758f, 304f, 748f, 282f, 729f, 252f, 711f, 205f, 692f, 147f, 681f, 88f, 682f, 41f, 691f, 72f, 714f, 93f, 735f, 132f, 784f, 158f, 811f, 176f, 825f, 198f, 836f, 221f, 838f, 231f, 834f, 266f, 805f, 300f, 784f),
        floatArrayOf(937f, 768f, 947f, 780f, 985f, 805f, 1016f, 833f, 1028f, 838f, 1047f, 837f, 1066f, 829f, 1087f, 814f, 1116f, 785f, 1160f, 732f, 1185f, 709f, 1209f, 692f, 1175f, 684f, 1129f, 680f, 1091f, 682f, 1049f, 691f, 1009f, 707f, 970f, 730f, 944f, 752f, 938f, 760f),
        floatArrayOf(496f, 866f, 488f, 852f, 477f, 840f, 456f, 826f, 413f, 808f, 382f, 799f, 333f, 796f, 298f, 805f, 258f, 831f, 232f, 861f, 204f, 911f, 240f, 903f, 276f, 904f, 310f, 912f, 388f, 938f, 424f, 943f, 445f, 942f, 465f, 937f, 489f, 921f, 498f, 904f, 500f, 882f),
        floatArrayOf(760f, 855f, 753f, 874f, 753f, 898f, 762f, 918f, 780f, 933f, 806f, 942f, 827f, 943f, 861f, 938f, 946f, 910f, 974f, 904f, 1010f, 903f, 1046f, 912f, 1025f, 871f, 997f, 835f, 979f, 820f, 954f, 806f, 917f, 796f, 886f, 796f, 864f, 800f, 803f, 821f, 769f, 843f)
    )
}

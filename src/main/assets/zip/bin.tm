raygraze assets 1

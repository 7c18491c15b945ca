# Appends the cached chunk ($1) to the destination file ($2), creating it when absent.
# Called by PelneVo from the user's home directory; a failure exits non-zero.
cat "$1" >> "$2"
